/*
 * Builder for event states that merges another state, then builds.
 */
package almerix.lib.sports.mutable;

import almerix.lib.feed.api.IBetEventState;

public interface IBetEventStateBuilder extends Mergeable<IBetEventState>, Buildable<IBetEventState> {

}
