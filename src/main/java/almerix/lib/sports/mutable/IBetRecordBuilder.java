/*
 * Builder for bet records that merges another record, then builds.
 */
package almerix.lib.sports.mutable;

import almerix.lib.feed.api.IBetRecord;

public interface IBetRecordBuilder extends Mergeable<IBetRecord>, Buildable<IBetRecord> {

}
