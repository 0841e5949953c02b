/*
 * Gets an XAResource from WebLogic's interposed transaction manager and computes a callback URL
 * that points at this managed server. TxHelper is reached only by reflection, so the class loads
 * without WebLogic on the classpath, and lookup failures become XAException. When
 * initWeblogicContext has stored a JNDI context, the client interposed manager is used with that
 * context and server name; otherwise the server interposed manager is used.
 * getManagedServerCallBackUrl reads the listen host and port from the runtime JMX MBean server and
 * puts them into the configured URL.
 */
package oracle.tmm.jta.weblogic.itm;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import oracle.tmm.common.TrmConfig;
import oracle.tmm.jta.common.TrmXid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeblogicItmXaResource extends ItmXaResource {
    /**
     * Static and shared by all instances; null selects the server-side lookup in getXaResource.
     */
    private static InitialContext context;
    private static String weblogicServerName;
    static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Call before getXaResource to switch to the client interposed manager; passing a null context
     * switches back to the server path.
     */
    public static void initWeblogicContext(InitialContext initialContext, String serverName) {
        context = initialContext;
        weblogicServerName = serverName;
    }

    @Override
    public XAResource getXaResource(TrmXid xid) throws XAException {
        try {
            // Throws ClassNotFoundException when WebLogic is not on the classpath, which becomes
            // the XAException below.
            Class txHelperClz = Class.forName("weblogic.transaction.TxHelper");
            XAResource xaRes;
            if (context == null) {
                Method serverItmMethod = txHelperClz.getMethod("getServerInterposedTransactionManager");
                // The method is static, so it is invoked with a null target.
                Object serverItmObj = serverItmMethod.invoke(null);
                if (serverItmObj != null) {
                    // getXAResource is looked up on the runtime class of the returned manager
                    // object.
                    Method xaResMethod = serverItmObj.getClass().getMethod("getXAResource");
                    xaRes = (XAResource) xaResMethod.invoke(serverItmObj);
                } else {
                    throw new XAException("Not able to initiate weblogic server interposed transaction manager. " + "server ITM object is null");
                }
            } else {
                // Uses the overload that takes a JNDI Context and a server name, fed from the
                // fields set by initWeblogicContext.
                Method clientItmMethod = txHelperClz.getMethod("getClientInterposedTransactionManager", Context.class, String.class);
                Object clientItmObj = clientItmMethod.invoke(null, context, weblogicServerName);
                if (clientItmObj != null) {
                    Method xaResMethod = clientItmObj.getClass().getMethod("getXAResource");
                    xaRes = (XAResource) xaResMethod.invoke(clientItmObj);
                } else {
                    throw new XAException("Not able to initiate weblogic client interposed transaction manager." + " client ITM object is null");
                }
            }
            return xaRes;
        } catch (ClassNotFoundException e) {
            throw new XAException("Failed to initiate weblogic interposed transaction manager, " + "as weblogic client does not exist in runtime. " + e.getMessage());
        } catch (InvocationTargetException e) {
            throw new XAException("Not able to initiate weblogic interposed transaction manager. " + e.getMessage());
        } catch (NoSuchMethodException e) {
            throw new XAException("Not able to initiate weblogic interposed transaction manager. " + e.getMessage());
        } catch (IllegalAccessException e) {
            throw new XAException("Not able to initiate weblogic interposed transaction manager. " + e.getMessage());
        }
    }

    /***
     * Rebuilds the callback URL with the managed server's listen host and port.
     *
     * @param callBackUrl configured callback URL
     * @return corrected callback url, or the given one if it cannot be rebuilt
     * @throws MalformedURLException if callBackUrl is not a valid URL
     */
    public static String getManagedServerCallBackUrl(String callBackUrl) throws MalformedURLException {
        // An unparsable callBackUrl throws from the URL constructor before the try, so the caller
        // sees it. NamingException, JMX exceptions, URISyntaxException and a listen address with no
        // slash return the input URL unchanged.
        InitialContext ctx = null;
        // Parsed outside the try, so a MalformedURLException here reaches the caller instead of
        // being caught below.
        final URL mgmtSvrCallbackUri = new URL(callBackUrl);
        try {
            // toURI applies stricter URI syntax rules; a URISyntaxException returns the input URL
            // unchanged.
            new URL(callBackUrl).toURI();
            ctx = new InitialContext();
            String listenAddress = "";
            int listenPort = 0;
            MBeanServer mBeanServer = (MBeanServer) ctx.lookup("java:comp/env/jmx/runtime");
            ObjectName serviceObjectName = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
            // The current server's name is used to build the ServerRuntime name, for example
            // "com.bea:Name=ms1,Type=ServerRuntime".
            String serverName = (String) mBeanServer.getAttribute(serviceObjectName, "ServerName");
            logger.debug("Weblogic ITM Managed server name: {}", serverName);
            ObjectName serverRuntime = new ObjectName(String.format("com.bea:Name=%s,Type=ServerRuntime", serverName));
            // An https callback takes the SSL listen address and port; any other protocol takes
            // the plain ones.
            if ( mgmtSvrCallbackUri.getProtocol().equals("https")) {
                listenAddress = String.valueOf(mBeanServer.getAttribute(serverRuntime,"SSLListenAddress"));
                listenPort = (int) mBeanServer.getAttribute(serverRuntime,"SSLListenPort");
            } else {
                listenAddress = String.valueOf(mBeanServer.getAttribute(serverRuntime,"ListenAddress"));
                listenPort = (int) mBeanServer.getAttribute(serverRuntime,"ListenPort");
            }

            StringBuilder hostNameBuilder = new StringBuilder();
            hostNameBuilder.append(listenAddress.substring(0, listenAddress.indexOf('/')));
            // A configured namespace is appended as a domain suffix, so "host1" with namespace
            // "ns1" becomes "host1.ns1".
            if (TrmConfig.wlsNamespace != null && !TrmConfig.wlsNamespace.isEmpty()) {
                hostNameBuilder.append(".").append(TrmConfig.wlsNamespace);
            }
            URL newCallBackUrl =  new URL(mgmtSvrCallbackUri.getProtocol(), hostNameBuilder.toString(), listenPort, mgmtSvrCallbackUri.getFile());
            logger.debug("Weblogic Managed server callback url: {}", newCallBackUrl);
            return newCallBackUrl.toString();
        } catch (MalformedURLException | URISyntaxException | StringIndexOutOfBoundsException e) {
            logger.error("exception validating callback URL {} {} {}", e.getClass(), e.getMessage(), e.getCause());
            return mgmtSvrCallbackUri.toString();
        } catch (NamingException | MBeanException | AttributeNotFoundException | InstanceNotFoundException |
                 ReflectionException | MalformedObjectNameException e) {
            logger.error("exception while closing the context {} {} {}", e.getClass(), e.getMessage(), e.getCause());
            return mgmtSvrCallbackUri.toString();
        } finally {
            // Runs on both success and failure; a failure to close the context is only logged and
            // does not change the returned URL.
            try {
                if (ctx != null) {
                    ctx.close();
                }
            } catch (NamingException e) {
                logger.error("exception while closing the context NamingException: {} {}", e.getMessage(),
                        e.getCause());
            }
        }
    }
}
