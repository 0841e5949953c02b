package oracle.tmm.jta.filter;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Set;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.tmm.common.TmsClientUtil;
import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.TrmUserTransaction;
import oracle.tmm.jta.common.ThreadLocalUrl;
import oracle.tmm.jta.common.ThreadLocalUserTransaction;
import oracle.tmm.jta.common.ThreadLocalXaContext;
import oracle.tmm.jta.common.TrmPromoteTransaction;
import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.common.XAConstants;
import oracle.tmm.jta.weblogic.itm.ItmTransactionFilterUtil;
import oracle.tmm.util.JaxRsTransactionUtils;
import oracle.tmm.util.TrmFilterUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On outgoing calls, suspends every XA branch on the thread and adds the transaction Link and id
 * headers. On the response, resumes those branches.
 */
@Provider
public class TrmClientFilter implements ClientRequestFilter, ClientResponseFilter {

    static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Override
    public void filter(final ClientRequestContext requestContext) throws IOException {
        JaxRsTransactionUtils.setTxIdToThreadLocal(requestContext);
        logger.info("TrmClientFilter");

        //*-- Variable Definition
        String txnInternalUrl = null;
        String txnExternalUrl = null;
        String transactionID = null;
        // request from wls server
        if(TrmConfig.tmmWeblogicTxnSupport) {
            // With WebLogic support the whole request path is handled here and nothing below runs.
            ItmTransactionFilterUtil.clientReqFilter(requestContext);
            return;
        }

        //for local tranaction Only.
        if (ThreadLocalXaContext.isLocalTransactionPresent()
                && ThreadLocalXaContext.getIsLocalTransactionAvailable()) {
            String rmid = ThreadLocalXaContext.getLocalTransactionRmid();
            // promote other serices for local transaction; the promotion itself clears the local
            // transaction once its context has joined the branch.
            TrmPromoteTransaction.promoteLocalTransaction(rmid);

        }
        // for XA transaction (tcs managed transaction ), user promoted operation http call will be execute.
        if (ThreadLocalUserTransaction.isPromotable() &&
                ThreadLocalXaContext.getIsLocalTransactionAvailable()) {
            TrmPromoteTransaction.promoteUserTransaction();
        }

        //* -- Property manipulation across requests
        ThreadLocalUserTransaction.setIsPromotable(false);
        final TrmUserTransaction userTransaction = ThreadLocalUserTransaction.get();

        //*-- get transaction URLs according to request property
        if ( !ThreadLocalUrl.isInitiatorAsParticipant() && userTransaction != null) {
            txnInternalUrl = userTransaction.getTxnInternalUrl();
            txnExternalUrl = userTransaction.getTxnExternalUrl();
            transactionID = userTransaction.getTransactionID();
        } else {
            txnInternalUrl = ThreadLocalUrl.getInternalURI();
            txnExternalUrl = ThreadLocalUrl.getExternalURI();
            transactionID  = TrmFilterUtils.getGtridFromTransactionLink(txnInternalUrl);
            // The gtrid is taken from the internal link, falling back to the external one.
            if(transactionID==null) {
                transactionID = TrmFilterUtils.getGtridFromTransactionLink(txnExternalUrl);
            }
        }

        // With no transaction links on this thread, the request goes out unchanged.
        if (txnInternalUrl == null && txnExternalUrl == null) {
            return;
        }


        //*-- Update transaction state and end the JXA, if not promoted
        boolean isTCSUri = userTransaction != null && userTransaction.getTxnUrl().equals(requestContext.getUri().toString()) ;
        try {
            if (!isTCSUri) {
                Set<String> rmids =ThreadLocalXaContext.getAllRmids();
                for (String rmid : rmids) {
                    TrmXaContext trmXaContext = ThreadLocalXaContext.get(rmid);
                    if (trmXaContext != null) {
                        trmXaContext.xaRes.end(trmXaContext.trmXid, XAResource.TMSUSPEND);
                    }
                }
            }
        } catch (XAException e) {
            // A failure is only logged. It ends the loop, leaving later branches associated, and
            // the request still goes out.
            logger.error(e.getLocalizedMessage());
        }

        //* -- END Update transaction state and end the JXA, if not promoted

        //* -- Propagate the transaction link headers to the outgoing request
        StringBuilder linkHeaderValue = new StringBuilder();
        TrmFilterUtils.buildLinkHeader(linkHeaderValue, null, txnInternalUrl, XAConstants.HEADER_XA_LINK_REL_VAL_INTERNAL);
        TrmFilterUtils.buildLinkHeader(linkHeaderValue, null, txnExternalUrl, XAConstants.HEADER_XA_LINK_REL_VAL_EXTERNAL);

        // Both rel entries go into a single Link header value.
        requestContext.getHeaders().add(HttpHeaders.LINK, linkHeaderValue.toString());
        // A txn id header already set by the caller is kept, even if transactionID is null.
        if(!requestContext.getHeaders().containsKey("oracle-tmm-txn-id")) {
            requestContext.getHeaders().add("oracle-tmm-txn-id", transactionID);
        }
    }

    @Override
    public void filter(final ClientRequestContext clientRequestContext, final ClientResponseContext clientResponseContext) throws IOException
    {
        JaxRsTransactionUtils.setTxIdToThreadLocal(clientRequestContext);
        // response from wls server
        if(TrmConfig.tmmWeblogicTxnSupport) {
            ItmTransactionFilterUtil.clientRespFilter(clientRequestContext,clientResponseContext);
            return;
        }
        //*-- Variable Definition
        final TrmUserTransaction userTransaction = ThreadLocalUserTransaction.get();
        // With no transaction on the thread, nothing was suspended and nothing is resumed.
        if (userTransaction == null && !TmsClientUtil.isMicroTxXaTrn()) {
            return;
        }
        // This must stay the same test as on the request side, so that each TMSUSPEND gets its
        // TMRESUME.
        boolean isTCSUri = userTransaction != null && userTransaction.getTxnUrl().equals(clientRequestContext.getUri().toString());

        //*-- Update transaction state and START the JXA, if not promoted
        try {
            if (!isTCSUri) {
                Set<String> rmids =ThreadLocalXaContext.getAllRmids();
                for (String rmid : rmids) {
                    TrmXaContext trmXaContext = ThreadLocalXaContext.get(rmid);
                    if (trmXaContext != null) {
                        trmXaContext.xaRes.start(trmXaContext.trmXid, XAResource.TMRESUME);
                    }
                }
            }
        } catch (XAException e) {
            // As with suspend, the first failure stops resuming the rest and is only logged.
            logger.error(e.getLocalizedMessage());
        }
        //*-- END Update transaction state and START the JXA, if not promoted
    }
}
