/*
 * Turns filter requests to and from JSON text and supplies the Netty handlers that do it on a
 * channel. Inbound, StringDecoder turns bytes into a String, and Decoder calls read, which builds
 * a FilterRequest passed on down the pipeline. read takes requestId and namespace from a JSON tree
 * and gets the rules from the rule deserializer. Outbound, Encoder calls write, which serializes a
 * FilterRequest with Jackson and strips type markers from each rule, and StringEncoder turns the
 * String into bytes. The handler lists are built once and handed out for every channel.
 */
package almerix.lib.sports.codec;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import almerix.lib.delivery.api.exceptions.MessageCorruptedException;
import almerix.lib.delivery.api.exceptions.PipelineException;
import almerix.lib.delivery.api.messages.IPipelineConstructor;
import almerix.lib.delivery.core.messages.BaseMessageClass;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.model.IDataFilterRule;
import almerix.model.filterrules.js.DefaultFilterRuleDeserializer;
import almerix.model.filterrules.js.DefaultFilterRuleTypeMap;
import almerix.model.filterrules.js.JSonFilterRuleTypeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message class for feed filter messages
 */
public class FilterMessageClass extends BaseMessageClass<FilterRequest> implements IPipelineConstructor {

  ///////////////////////////////////////////////
  ///////////////  Static Fields  ///////////////
  ///////////////////////////////////////////////

  /** Static Logger */
  private static final Logger log = LoggerFactory.getLogger(FilterMessageClass.class);

  /** filter class fields */
  public static final String NAME_SPACE_FIELD_NAME = "namespace";
  /**
   * Name of the JSON array holding the rules; write expects the serialized request to contain it.
   */
  public static final String FILTER_RULES_FIELD_NAME = "filterRules";
  public static final String CLASS_TYPE_FIELD_NAME = "ruleType";
  /**
   * Type-marker keys removed from every rule object before a request is sent out.
   */
  public static final String CLASS_PROPERTY_NAME = "__c__";
  public static final String CLASS_PROPERTY_FULL_NAME = "class";

  ///////////////////////////////////////////////
  ///////////////  Handler Classes  ///////////////
  ///////////////////////////////////////////////

  /** Decoder */
  @ChannelHandler.Sharable
  private class Decoder extends ChannelInboundHandlerAdapter {

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg)
      throws JsonProcessingException, IOException
    {
      // A parse failure leaves channelRead as an exception, and no request is passed on.
      final FilterRequest data = read(msg);
      ctx.fireChannelRead(data);
    }
  }

  /** Encoder */
  @ChannelHandler.Sharable
  private class Encoder extends ChannelOutboundHandlerAdapter {

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
      // The qualified call reaches the outer class's write(Object); the bare name would resolve to
      // this handler's own write.
      final String json = FilterMessageClass.this.write(msg);
      // The original promise is passed on so the caller learns whether the encoded String was
      // written.
      ctx.write(json, promise);
    }
  }

  /////////////////////////////////////////
  ///////////////  Fields  ///////////////
  /////////////////////////////////////////

  // handlers
  private List<ChannelHandler> decoders;
  /**
   * Both lists are shared by all channels, which the Sharable handlers allow since neither keeps
   * per-channel state.
   */
  private List<ChannelHandler> encoders;

  // json parser
  private DefaultFilterRuleDeserializer deserializer;
  private ObjectMapper mapper;

  ///////////////////////////////////////////////////////////////////
  ///////////////////////////  Constructor  /////////////////////////
  ///////////////////////////////////////////////////////////////////

  /**
   * @param filterCodec map of Rule Maps
   */
  public FilterMessageClass(
    SportsFeedMessageGroup group, int id,
    Map<String, JSonFilterRuleTypeMap> filterCodec
  ) {
    // The id is narrowed to a byte, so only its low eight bits survive: 300 becomes 44.
    super(FilterRequest.class, group, (byte) id);

    if (filterCodec == null) {
      log.info("No RuleMap Specified. Using default RuleMap Only");
      // With no custom maps, only the default rule type map is registered.
      filterCodec = new HashMap<>();
    }

    // initialize deserializer parser
    deserializer = new DefaultFilterRuleDeserializer(DefaultFilterRuleTypeMap.instance());
    for (JSonFilterRuleTypeMap ruleMap : filterCodec.values()) {
      // Each supplied type map is added to the deserializer on top of the default map.
      deserializer.addTypeMapper(ruleMap);
    }

    // initialize handlers
    decoders = Arrays.asList(
      new StringDecoder(Charset.defaultCharset()),
      new Decoder()
    );
    // Encoder yields a String, and StringEncoder converts Strings to bytes with the same platform
    // default charset as the decoder side.
    encoders = Arrays.asList(
      new Encoder(),
      new StringEncoder(Charset.defaultCharset())
    );

    // initialize mapper
    mapper = new ObjectMapper();
  }

  /////////////////////////////////////////////////////////////////////////////
  ///////////////////////////  Read/Write Functionalities  ///////////////////
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Handles message regarding filter rules
   * The string is in JSON format
   * Parse the json string to corresponding rules
   */
  public FilterRequest read(Object msg) throws JsonProcessingException, IOException {
    // Only String input is accepted, so StringDecoder has to run before Decoder.
    if (msg instanceof String) {
      final String jsonString = (String) msg;

      // retrieve requestId
      final ObjectNode jsonNode = (ObjectNode) mapper.readTree(jsonString);
      // The text is parsed twice: once as a tree for requestId and namespace, and once by the rule
      // deserializer for the rules. The cast requires the top-level JSON to be an object.
      int requestId = jsonNode.get("requestId").asInt();

      // deserialize rules
      final Collection<IDataFilterRule> rules = deserializer.parse(jsonString);
      // A missing namespace becomes the empty string through path and asText.
      FilterData filterData = new FilterData(jsonNode.path(NAME_SPACE_FIELD_NAME).asText(""), rules);

      // initialize filter request
      FilterRequest filterRequest = new FilterRequest(requestId, filterData);

      return filterRequest;
    } else {
      log.error("Received message is {}", msg.getClass());
      throw new PipelineException("Received Message is not String");
    }
  }

  public String write(Object msg) throws Exception {
    if (msg instanceof FilterRequest) {
      final FilterRequest data = (FilterRequest) msg;

      // convert object to tree (json)
      ObjectMapper mapper = new ObjectMapper();
      // A local mapper is used here, separate from the field mapper that read uses.
      final JsonNode jNode = mapper.valueToTree(data);

      // get array node (filter rules)
      final JsonNode arrayNode = jNode.get(FILTER_RULES_FIELD_NAME);

      // remove __c__ and class field from each object
      for (final JsonNode node : arrayNode) {
        ((ObjectNode) node).remove(CLASS_PROPERTY_NAME);
        ((ObjectNode) node).remove(CLASS_PROPERTY_FULL_NAME);
      }

      // return string
      return mapper.writeValueAsString(jNode);

    } else {
      log.error("Received message is {}", msg.getClass());
      throw new MessageCorruptedException("Message is not SetFilterArguments");
    }
  }

  ////////////////////////////////////////////////////
  ///////////////////  IPipeline  ///////////////////
  ////////////////////////////////////////////////////

  @Override
  public List<ChannelHandler> inboundHandlers(Channel c) {
    // The same list instances are returned whatever channel is passed.
    return decoders;
  }

  @Override
  public List<ChannelHandler> outboundHandlers(Channel c) {
    return encoders;
  }

  @Override
  public IPipelineConstructor constructor() {
    // The message class serves as its own pipeline constructor.
    return this;
  }

  @Override
  public Class<FilterRequest> instanceClass() {
    return FilterRequest.class;
  }
}
