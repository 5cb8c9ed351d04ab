/*
 * Maps each sport to its codec, with the soccer, tennis and basketball codecs all built in the
 * constructor around one shared CodecHelper instance.
 */
package almerix.lib.sports.codec;

import java.util.HashMap;
import java.util.Map;

import almerix.lib.feed.api.SportType;

public class SportCodecs {
	final Map<SportType, ICodec> codecs;
	public SportCodecs() {
		CodecHelper codecHelper = new CodecHelper();
		this.codecs = new HashMap<SportType, ICodec>();
		this.codecs.put(SportType.SOCCER, new SoccerCodec(codecHelper));
		this.codecs.put(SportType.TENNIS, new TennisCodec(codecHelper));
		this.codecs.put(SportType.BASKETBALL, new BasketballCodec(codecHelper));
	}

	/**
	 * Returns null for any sport not registered in the constructor, because HashMap.get yields
	 * null for absent keys.
	 */
	public ICodec get(SportType sport) {
		return this.codecs.get(sport);
	}

}
