/*
 * Collects match-event ids and match ids to insert, delete, suppress or transform, with the
 * snapshots before and after a change. Both snapshots start as the shared empty snapshot, so their
 * getters return null only if null is set. Getters hand back the live lists, so a caller's changes
 * alter this object, and the add methods keep duplicates.
 */
package almerix.lib.sports.datastructure;

import java.util.ArrayList;
import java.util.Collection;

import almerix.model.filterrules.MatchEventId;

public class MessageBeforeTransform{

	ArrayList<MatchEventId> transformEvent = new ArrayList<MatchEventId>();
	
	ArrayList<MatchEventId> insertEvent;
	
	ArrayList<MatchEventId> deleteEvent;
	
	/**
	 * These three lists hold plain match id strings, not MatchEventId values.
	 */
	ArrayList<String> suppressMatch = new ArrayList<String>();
	
	ArrayList<String> insertMatch = new ArrayList<String>();
	
	ArrayList<String> deleteMatch = new ArrayList<String>();
	
	
	IndexedSnapshot afterSs;
	
	IndexedSnapshot beforeSs;
	
	/**
	 * Only the two event lists and the snapshots are set here; the other lists are set where they
	 * are declared.
	 */
	public MessageBeforeTransform() {
		insertEvent = new ArrayList<MatchEventId>();
		deleteEvent = new ArrayList<MatchEventId>();
		afterSs = IndexedSnapshotImpl.EMPTY_SNAPSHOT;
		beforeSs = IndexedSnapshotImpl.EMPTY_SNAPSHOT;
	}
	public Collection<MatchEventId> getTransformEvent(){
		return this.transformEvent;
	}
	public void addTransformEvent(MatchEventId matchEventId){
		this.transformEvent.add(matchEventId);
	}
	
	public Collection<String> getSuppressMatch(){
		return this.suppressMatch;
	}
	
	public void addSuppressMatch(String matchId){
		this.suppressMatch.add(matchId);
	}
	
	public void setAfterSs(IndexedSnapshot afterSs) {
		this.afterSs = afterSs;
	}
	
	public IndexedSnapshot getAfterSs(){
		return this.afterSs;
	}	
	public void setBeforeSs(IndexedSnapshot beforeSs) {
		this.beforeSs = beforeSs;
	}
	
	public IndexedSnapshot getBeforeSs(){
		return this.beforeSs;
	}
	public void addInsertEvent(MatchEventId eventId){
		this.insertEvent.add(eventId);
	}


	public Collection<MatchEventId> getInsertEvent(){
		return this.insertEvent;
	}
	
	public void addDeleteEvent(MatchEventId eventId){
		this.deleteEvent.add(eventId);
	}


	public Collection<MatchEventId> getDeleteEvent(){
		return this.deleteEvent;
	}
	
	public void addInsertMatch(String matchId){
		this.insertMatch.add(matchId);
	}


	public Collection<String> getInsertMatch(){
		return this.insertMatch;
	}
	
	public void addDeleteMatch(String matchId){
		this.deleteMatch.add(matchId);
	}


	public Collection<String> getDeleteMatch(){
		return this.deleteMatch;
	}
}
