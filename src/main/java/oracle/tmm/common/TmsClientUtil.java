/*
 * Helpers for code running on the current thread. They copy headers saved in
 * ThreadLocalTransactionRequestHeaders onto outgoing requests, using header-name lists inherited
 * from AbstractMicroTxInterceptor. They also test TrmConfig flags for the kind of branch, test
 * whether thread-local transaction URLs are set, and clear every thread-local holder at once.
 */
package oracle.tmm.common;

import com.oracle.microtx.common.AbstractMicroTxInterceptor;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.core.MultivaluedMap;

import java.lang.invoke.MethodHandles;
import java.util.List;

import oracle.tmm.jta.common.ThreadLocalUrl;
import oracle.tmm.jta.common.ThreadLocalUserTransaction;
import oracle.tmm.jta.common.ThreadLocalXAConnection;
import oracle.tmm.jta.common.ThreadLocalXaContext;
import oracle.tmm.jta.nonxa.internal.ThreadLocalNonXAContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TmsClientUtil extends AbstractMicroTxInterceptor {
	
	 final static Logger logger   = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	
	 
    @SuppressWarnings("unchecked")
	public static void propagateTraceHeaders(ClientRequestContext clientRequestContext) {
        if(clientRequestContext != null){
            MultivaluedMap transactionRequestHeaders = ThreadLocalTransactionRequestHeaders.get();
            if (transactionRequestHeaders != null) {
                // Only names present in the saved map are copied. A single value is sent as is,
                // and several values are joined by List.toString into one string, e.g. values a
                // and b become "[a, b]".
                for(String header : TRACE_HEADERS){
                     if(transactionRequestHeaders.containsKey(header)){
                        List<String> values = (List<String>) transactionRequestHeaders.get(header);
                        clientRequestContext.getHeaders().add(header, values.size() == 1 ? values.get(0) : values.toString());
                        logger.debug("Header Propagated: {} : {}",header,(values.size() == 1 ? values.get(0) : values.toString()));
                     }
                }
            }
        }
    }
    
    
    @SuppressWarnings("unchecked")
    public static void propagateAuthzHeaders(ClientRequestContext clientRequestContext) {
    	if(clientRequestContext != null){
			 MultivaluedMap transactionRequestHeaders = ThreadLocalTransactionRequestHeaders.get();
			 if (transactionRequestHeaders != null) {
				 for(String header : AUTHZ_HEADERS){
					 if(transactionRequestHeaders.containsKey(header)){
					 List<String> values = (List<String>) transactionRequestHeaders.get(header);
					 // When the saved headers hold oracle-tmm-authz-token and the outgoing request
					 // already carries oracle-tmm-txn-id, that token becomes the outgoing
					 // authorization. The caller's original authorization value is moved to
					 // oracle-tmm-custom-authz-token.
					 if (header.equals("authorization") && transactionRequestHeaders.containsKey("oracle-tmm-authz-token") && clientRequestContext.getHeaders().containsKey("oracle-tmm-txn-id")) {
						 clientRequestContext.getHeaders().add("authorization", transactionRequestHeaders.getFirst("oracle-tmm-authz-token"));
						 clientRequestContext.getHeaders().add("oracle-tmm-custom-authz-token", (values.size() == 1 ? values.get(0) : values.toString()));
						 logger.debug("Authz Header Propagated: {}", header);
					 } else if (header.equals("authorization") && clientRequestContext.getHeaders().containsKey(header)) {
						 clientRequestContext.getHeaders().add("oracle-tmm-authz-token", (values.size() == 1 ? values.get(0) : values.toString()));
						 logger.debug("Added custom Authz Header Propagated: {}","oracle-tmm-authz-token");
					 } else {
						 clientRequestContext.getHeaders().add(header, (values.size() == 1 ? values.get(0) : values.toString()));
						 logger.debug("Authz Header Propagated: {}", header);
					 }
				 }
			 }
			 }		     
		}
    }
    
    
    //LLR
    public static boolean isLLRBranch() {
  		// True only when the LLR flag is on and the XA and LRC flags are both off. Any other mix,
  		// including several flags on at once, gives false.
  		return (!TrmConfig.xaTxXASupport && TrmConfig.xaTxLLRSupport && !TrmConfig.xaTxLRCSupport);		
  		
  	}
    
  //LRC
    public static boolean isLRCBranch() {
  		// True only when the LRC flag is on and the XA and LLR flags are both off.
  		return (!TrmConfig.xaTxXASupport && !TrmConfig.xaTxLLRSupport && TrmConfig.xaTxLRCSupport);		
  		
  	}
    
    public static boolean isMicroTxXaTrn(){
   	 
        String internalTransactionUrl = ThreadLocalUrl.getInternalURI();
        String externalTransactionUrl = ThreadLocalUrl.getExternalURI();
        
        // Either URL alone is enough to count as a transaction, and false is returned only when
        // both are null.
        if (internalTransactionUrl == null && externalTransactionUrl == null){
       	 	return false;
        }        
        return true;
   }
   
   /**
    * Removes every per-thread holder so one request's state does not stay on the thread for the
    * next task it runs. ThreadLocalEnlistedXid starts again with an empty map on its next use.
    */
   public static void cleanThreadlocal() {
		ThreadLocalUserTransaction.remove();
		ThreadLocalNonXAContext.remove();
		ThreadLocalXaContext.remove();
		ThreadLocalEnlistedXid.remove();
		ThreadLocalTransactionRequestHeaders.remove();
		ThreadLocalXAConnection.remove();
		ThreadLocalUrl.remove();
	}
}
