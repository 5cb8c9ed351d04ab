/*
 * Builds a SportsFeedClient from configuration: a SportsConfig is read from JSON on the classpath
 * or passed in, then split into a SubscriberConfig for stream discovery and a SportsFeedInConfig
 * for TTL and rate-id handling. The stream discovery pattern is assembled from the sport, book and
 * odd-type filter lists. Calls chain from create through createFromConfigFile and createFromConfig
 * down to createFromSubscriberConf, which fills in default TTL values and asks a Guice injector
 * built from the subscriber and client modules for the client.
 */
package almerix.lib.sports.client;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import almerix.lib.delivery.api.SslConfig;
import almerix.lib.delivery.module.subscriber.ScopedSubscriberConfig;
import almerix.lib.delivery.module.subscriber.StandAloneSubscriberModule;
import almerix.lib.delivery.module.subscriber.SubscriberConfig;
import almerix.lib.sports.core.TTLConfig;
import almerix.lib.sports.module.Module;
import almerix.lib.sports.receive.SportsFeedInConfig;
import almerix.lib.streamfinder.StreamfinderConfig;
import almerix.utility.JacksonConfig;
import almerix.utility.JacksonConfigFormat;

@Singleton
public class SportsFeedFactory {
  
  /**
   * Default file name used by create(); searchForConfig is given no system variable for it.
   */
  static final String CONFIG_FILENAME = "libSportConfig.json";

  public SportsFeedClient create() {
    return createFromConfigFile(CONFIG_FILENAME);
  }

  public SportsFeedClient createFromConfigFile(String filename) {
    return createFromConfig(searchForConfig(filename, null));
  }

  public SportsFeedClient createFromConfig(SportsConfig config) {
    // A null config is rejected here rather than failing later inside the conversion methods.
    if (config == null) {
      throw new IllegalArgumentException("Client config cannot be null");
    }
    return createFromSubscriberConf(convertSportsConfToSubscriberConf(config), 
        convertSportsConfToSportsFeedConf(config));
  }
  
  /**
   * Joins up to three segments into one pattern string, with the book and odd-type segments
   * prefixed by an underscore. For example, sports [a, b], book [x] and a null odd-type list give
   * "(a|b)" + "_x" + ".*" = "(a|b)_x.*". If all three lists are null, the result is just ".*".
   */
  private static String constructStreamWithFilters(SportsConfig in) {
    StringBuilder constructStream = new StringBuilder();
    // A null or empty sport list matches any sport.
    if ( in.getSportFilter() != null ) {
      if ( in.getSportFilter().isEmpty() ) {
        constructStream.append(".*");
      } else {
        int count = 0 ;
        for (String sport : in.getSportFilter()) {
          // With several entries, the first opens a group with "(", middle entries add "|", and
          // the last closes it with ")". A single entry is appended bare, without a group.
          if ( in.getSportFilter().size() > 1 && count == 0) {
            constructStream.append("(" + sport + "|");
          }
          if ( in.getSportFilter().size() > 1 && count+1 < in.getSportFilter().size() && count > 0 ) {
            constructStream.append(sport + "|");
          }
          if ( in.getSportFilter().size() == 1 ) {
            constructStream.append(sport);
          }
          if ( in.getSportFilter().size() > 1 && count+1 == in.getSportFilter().size() ) {
            constructStream.append(sport + ")");
          }
          count ++;
        }
      }
    } else { constructStream.append(".*"); }
  
    // A null or empty book list adds ".*" only after a non-empty sport segment, because an
    // unfiltered sport segment already ends in ".*".
    if ( in.getBookFilter() != null ) {
      if (in.getBookFilter().isEmpty()) {
        if (in.getSportFilter() != null && !in.getSportFilter().isEmpty()) {
          constructStream.append(".*");          
        } 
      } else {
        int count = 0 ;
        for (String sportBook : in.getBookFilter()) {
          if ( in.getBookFilter().size() > 1 && count == 0) {
            constructStream.append("_(" + sportBook + "|");
          }
          if ( in.getBookFilter().size() > 1 && count+1 < in.getBookFilter().size() && count > 0 ) {
            constructStream.append(sportBook + "|");
          }
          if ( in.getBookFilter().size() == 1 ) {
            constructStream.append("_"+ sportBook);
          }
          if ( in.getBookFilter().size() > 1 && count+1 == in.getBookFilter().size() ) {
            constructStream.append(sportBook + ")");
          }
          count ++;
        }
      }
    } else {
      if (in.getSportFilter() != null && !in.getSportFilter().isEmpty()) {
        constructStream.append(".*");          
      }
    }

    // Same rule for odd types: the wildcard is appended only when a non-empty book segment
    // precedes it.
    if ( in.getOddTypeFilter() != null ) {
      if (in.getOddTypeFilter().isEmpty()) {
        if (in.getBookFilter() != null && !in.getBookFilter().isEmpty()) {
          constructStream.append(".*");         
        } 
      } else {
        int count = 0 ;
        for (String oddType : in.getOddTypeFilter()) {
          if ( in.getOddTypeFilter().size() > 1 && count == 0) {
            constructStream.append("_(" + oddType + "|");
          }
          if ( in.getOddTypeFilter().size() > 1 && count+1 < in.getOddTypeFilter().size() && count > 0 ) {
            constructStream.append(oddType + "|");
          }
          if ( in.getOddTypeFilter().size() == 1 ) {
            constructStream.append("_"+ oddType);
          }
          if ( in.getOddTypeFilter().size() > 1 && count+1 == in.getOddTypeFilter().size() ) {
            constructStream.append(oddType + ")");
          }
          count ++;
        }
      }
    } else {
      if (in.getBookFilter() != null && !in.getBookFilter().isEmpty()) {
        constructStream.append(".*");                   
      }
    }
    
    return constructStream.toString();
  }
  
  static SubscriberConfig convertSportsConfToSubscriberConf(SportsConfig in) {
    SubscriberConfig subConfig = new SubscriberConfig();
    // Discovery by scope is switched on only when a scope is set. The final constructor argument
    // is left empty.
    StreamfinderConfig sfConf = new StreamfinderConfig(in.getUsername(),in.getPassword(),in.getUri(),"");
    if (in.getScope() != null) {
      sfConf.setDiscoverByScope(true);
    }
    ScopedSubscriberConfig scopeFeed = new ScopedSubscriberConfig();
    // The whole filter set becomes one pattern, stored as a single-element list under the fixed
    // discovery key.
    List<String> streamList = Arrays.asList(constructStreamWithFilters(in));
    Map<String, List<String>> discMap = new HashMap<>();
    discMap.put("70", streamList);
    scopeFeed.setDiscoveryStreams(discMap);
    scopeFeed.setDiscoveryStreams(discMap);
    scopeFeed.setSfConfig(sfConf);
    subConfig.setAuthDataRenewIntervalMs(30000);
    Map<String, ScopedSubscriberConfig> scopeMap = new HashMap<>();
    // The scope may be null here; HashMap accepts a null key.
    scopeMap.put(in.getScope(), scopeFeed);
    subConfig.setScopes(scopeMap);
    SslConfig sslConfig = new SslConfig();
    sslConfig.setEnableSelfSignedCert(false);
    subConfig.setSslConfig(sslConfig);
    return subConfig;
  }

  static SportsFeedInConfig convertSportsConfToSportsFeedConf(SportsConfig in) {
    SportsFeedInConfig sportsFeed = new SportsFeedInConfig();
    sportsFeed.setTtlConfig(in.getTtlConfig());
    sportsFeed.setExcludeRateId(in.getExcludeRateId());
    return sportsFeed;
  }

  /**
   * A null system-variable name is passed by the file-based path. If nothing is found, the lookup
   * fails with a RuntimeException instead of returning null.
   */
  static SportsConfig searchForConfig(String confFilename, String confSysVar) {
    SportsConfig conf = JacksonConfig.readConfig(confFilename, confSysVar,
        SportsConfig.class, JacksonConfigFormat.JSON);
    if (conf == null) {
      throw new RuntimeException("Cannot find configuration!! Please check class path");
    }
    return conf;
  }
  
  public SportsFeedClient createFromSubscriberConf(SubscriberConfig subConfig,SportsFeedInConfig sportsConfig) {
    //set the TTL config for sports feed.
    if (sportsConfig.getTtlConfig() == null) {
      TTLConfig ttlConfig = new TTLConfig();
      ttlConfig.setEnableTtl(true);
      ttlConfig.setEarlyttl(30000);
      ttlConfig.setTodayttl(15000);
      ttlConfig.setLivettl(5000);
      sportsConfig.setTtlConfig(ttlConfig);
    }
    StandAloneSubscriberModule subscriberModule = new StandAloneSubscriberModule(subConfig);
    Module.Client clientModule = new Module.Client(sportsConfig);


    // Obtaining the client triggers its constructor, which attaches the listeners, applies the
    // initial filter and starts TTL verification on the injected executor.
    Injector inj = Guice.createInjector(new com.google.inject.Module[] { 
        subscriberModule, clientModule });
    return inj.getInstance(SportsFeedClient.class);
  }
  
}
