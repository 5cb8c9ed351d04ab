package almerix.lib.sports.mutable;

/**
 * An Aggregatable is a class that is designed to be an aggregate type of another class. 
 * This interface is designed to support the delta publish process for larger partitioned data structures. 
 * An aggregate class is interested in knowing of one or more of fields/records/events of another class. 
 * An example is Match, which get constantly updated with new events/records and also the fact that it is happening
 * every now and then make the Match class a good candidate to represent this structure.
 * The Match contains Events and records that each represents a type of partition. 
 * The BookK parses these partitions and because the Match class can be aggregated from multiple BookK's, an aggregation class
 * is used to aggregate these together into a single Match. 
 * The aggregate class that implements Aggregatable of type T where T is the child type, has special requirements for how it is 
 * modified: 
 *  * First, the child type itself cannot be modified. An aggregatable object has strict rules in update an existing child structure, a child
 * must have these exact rules as well: An id can only be updated, not deleted. On the other hand, the content of a child can be changed freely
 * Second, an aggregate class is adding fields to itself when a child is added(for tracing purposes), 
 * therefore the child needs to be copied when adding to an aggregate class. 
 */
public interface Aggregatable<T> {
    String AGGREGATE_KEY = "AGGREGATE_KEY";

    /**
     * Import the child data into the current structure. This assumes that the child is not yet in the structure, as it is
     * an insert. The type of data stored in the child data must be for creating new object in the current structure's data store
     */
    void aggregateInsert(T data);


    /**
     * Update the table. An aggregate update is an update from a single source within a partition. This does not 
     * act on other part of the data store, like updating from other books. The id of the child data remain the same
     */
    void aggregateUpdate(T data);


    /**
     * Delete data from a child from the current structure. This will delete data of a child by the current structure.
     * If the current structure contains the child data came from another partition, then that data is not deleted
     */
    boolean aggregateDelete(T data);

    /**
     * True if there are no more children of this Aggregatable structure, false otherwise.
     */
    boolean isEmpty();


}
