/*
 * Forwards a feed message to the sports in-processor after tagging it, under the injected
 * stream-name code, with the string form of its partition key. Both collaborators are supplied by
 * Guice once at construction and shared by all callers.
 */
package almerix.lib.sports.receive.memory;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.metainfo.StreamNameCode;
import almerix.lib.feed.api.PartitionKey;
import almerix.lib.sports.receive.SportsFeedInProcessor;
import almerix.service.delivery.IInProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BotInprocessorGateway {
    private static Logger log = LoggerFactory.getLogger(BotInprocessorGateway.class);

    private IInProcessor inProc;
    private StreamNameCode snCode;

    @Inject
    public BotInprocessorGateway(SportsFeedInProcessor inProc, StreamNameCode snCode) {
        this.inProc = inProc;
        this.snCode = snCode;
    }

    public void processWrapper(MessageWrapper mw, PartitionKey pk) throws Exception {
        // The tag is attached before the hand-off, so it is already on the message when process
        // receives it.
        mw.addMetaInformation(snCode, pk.toString());

        inProc.process(mw);
    }
}
