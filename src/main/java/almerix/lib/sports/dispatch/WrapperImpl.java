/*
 * Holds the endpoint group and stream name shared by dispatchable wrappers, both set once at
 * construction.
 */
package almerix.lib.sports.dispatch;

public abstract class WrapperImpl {

	private final IEndPointGroup epg;
	private String stream;

	public WrapperImpl(IEndPointGroup epg, String stream) {
		this.epg = epg;
		this.stream = stream;
	}

	public IEndPointGroup getEpg() {
		return epg;
	}

	public String getStream() {
		return stream;
	}

}
