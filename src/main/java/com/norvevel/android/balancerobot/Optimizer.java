/*
 * Fetches a JSON list of optimizer method descriptions from a URL, turns it into
 * OptimizerMethodDesription objects and caches them on the instance. Instances are shared per URL
 * through the static registry used by getOptimizer, so callers that ask for the same URL share one
 * cache. getMethodDescriptions fills the cache on demand, and update empties it so the next lookup
 * downloads the list again. downloadImage is the bitmap loader that description objects use for
 * their icons.
 */
package com.norvevel.android.balancerobot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Optimizer {
    /**
     * Used as the registry key in getOptimizer, as the address fetched by getMethodDescriptions,
     * and as the first argument to HtmlForm.setUrl for each action and icon.
     */
    String url = null;
    /**
     * Cached parse result; null means not yet loaded, failed, or empty, so every
     * getMethodDescriptions call retries the download while it stays null.
     */
    OptimizerMethodDesription[] methodDescriptions = null;
    /**
     * Entries are only ever added, never removed, so an Optimizer lives for the rest of the
     * process once created.
     */
    static List<Optimizer> list = new ArrayList<Optimizer>();
    
    /**
     * Scans only the direct children of item and returns the value of the first text node, or null
     * when there is none.
     */
    private static String getTextValue(Node item) {
        String s = null;
    
        NodeList properties = item.getChildNodes();
        Node property = null;

        for(int j=0;j<properties.getLength();j++) {
            property = properties.item(j);

            // must check for TEXT_NODE, NOT ELEMENT_NODE
            if(property.getNodeType() == Node.TEXT_NODE) {
                s = property.getNodeValue();
                break;
            }
        }

        return s;
    }

    /**
     * A null query returns null without touching the network. Any failure in execute or reading
     * the body propagates to the caller. A new connection manager is built for each call and shut
     * down once the body has been read.
     */
    public static String getHttp(String query) 
        throws IOException, ParserConfigurationException
    {
        String res = null;
        
        if (query != null) {
            HttpParams httpParameters;
            final String defaultCharset = "UTF-8";
            httpParameters = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParameters, defaultCharset);
            // Turns off the Expect: 100-continue handshake, so requests are sent without waiting
            // for an interim reply.
            httpParameters.setBooleanParameter("http.protocol.expect-continue", false);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(
                    new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParameters, registry);        

            HttpClient client = new DefaultHttpClient(ccm, httpParameters);
        
            // Create a local instance of HttpGet.
            HttpGet get = new HttpGet(query);
            // Execute the GET call and obtain the response
            HttpResponse getResponse = client.execute(get);
            final HttpEntity responseEntity = getResponse.getEntity();
            // UTF-8 is used only when the response declares no charset of its own.
            res = EntityUtils.toString(responseEntity, defaultCharset);
            ccm.shutdown();
        }
        return res;
    }

    protected Optimizer(String a_url) {
        url = a_url;
    }

    /**
     * Linear search by exact, case-sensitive URL match, creating and registering an instance on a
     * miss. Stored entries with a null url are skipped, so getOptimizer(null) registers a new
     * instance on every call.
     */
    public static Optimizer getOptimizer(String url) {
        Optimizer res = null;
        if (list == null) list = new ArrayList<Optimizer>();
        Iterator<Optimizer> iter = list.iterator();
        
        while (iter.hasNext()) {
            res = iter.next();
            if (res == null) continue;
            if (res.url == null) continue;
            if (res.url.equals(url)) return res;
        }
        res = new Optimizer(url);
        list.add(res);
        return res;
    }
    
    /**
     * Only drops the cache; the next description lookup downloads and parses again.
     */
    public void update() {
        methodDescriptions = null;
    }
    
    /**
     * Matches names case-insensitively and returns the first hit in list order. This may trigger a
     * network fetch through getMethodDescriptions.
     */
    public OptimizerMethodDesription getMethodDescriptionForName(String name) {
        OptimizerMethodDesription[] methodDescr = getMethodDescriptions();
        if (methodDescr == null) return null;
        for (OptimizerMethodDesription descr : methodDescr) {
            if (descr == null) continue;
            if (descr.name.equalsIgnoreCase(name)) return descr;
        }
        return null;
    }

    /**
     * Returns the cached array if there is one. Otherwise it downloads the list and parses it. A
     * download failure prints the message and returns null without caching anything. A
     * JSONException stops parsing but keeps the entries already added: for [ok, ok, 5], the third
     * element is not an object, so two descriptions are cached and the error is logged.
     */
    public OptimizerMethodDesription[] getMethodDescriptions() {
        if (methodDescriptions != null) return methodDescriptions;
        
        List<OptimizerMethodDesription> list = new ArrayList<OptimizerMethodDesription>();
        String text = null;
        
        try {
            text = Optimizer.getHttp(url);
        } catch (Exception ex) {
            System.out.println(ex.getLocalizedMessage());
            methodDescriptions = null;
            return methodDescriptions;
        }

        try {
            JSONArray methods=new JSONArray(text);
            for (int i = 0; i < methods.length(); i++) {
                OptimizerMethodDesription descr = new OptimizerMethodDesription();
                JSONObject m = methods.getJSONObject(i);
            
                // Entries lacking "method" or "action" are skipped whole. For example, an element
                // with only "method" adds nothing.
                if (m.has("method")) {
                descr.name = m.getString("method");
                }
                else continue;

                if (m.has("action")) {
                String action = m.getString("action");
                descr.action = HtmlForm.setUrl(url, action);
                }
                else continue;

                if (m.has("icon")) {
                descr.iconUrl = HtmlForm.setUrl(url, m.getString("icon"));
                // The bitmap is cleared so getBitmap downloads the icon lazily from iconUrl.
                descr.iconBitmap = null;
                }
                if (m.has("login")) {
                descr.login = m.getBoolean("login");
                }
                if (m.has("password")) {
                descr.password = m.getBoolean("password");
                }
                if (m.has("customQuery")) {
                descr.customQuery = m.getBoolean("customQuery");
                }
                
                // Without "regions", the description keeps its default empty array rather than
                // null.
                if (m.has("regions")) {
                    List<String> regions = new ArrayList<String>();
                    JSONArray rs=m.getJSONArray("regions");
                    for (int j = 0; j < rs.length(); j++) {
                        regions.add(rs.getString(j));
                    }
                    descr.regions = regions.toArray(new String[0]);
                }
                
                list.add(descr);
            }
        } catch(JSONException e) {
            Logger.getLogger(Optimizer.class.getName()).log(Level.SEVERE, null, e);
        }
        // An empty result is stored as null, so a list with no valid entries is fetched again on
        // the next call.
        if (list.size() > 0) {
            methodDescriptions = list.toArray(new OptimizerMethodDesription[0]);
        }
        else methodDescriptions = null;
        return methodDescriptions;
    }

    /**
     * Returns names in list order and skips null entries and null names. It returns null, not an
     * empty array, when no descriptions are available.
     */
    public String[] getMethodNames() {
        List<String> list = new ArrayList<String>();
        OptimizerMethodDesription[] methodDescr = getMethodDescriptions();
        if (methodDescr == null) return null;
        
        for (OptimizerMethodDesription descr : methodDescr) {
            if (descr == null) continue;
            if (descr.name == null) continue;
            list.add(descr.name);
        }
        return list.toArray(new String[0]);
    }

    /**
     * Returns null on a malformed URL, an I/O error, running out of memory, or data BitmapFactory
     * cannot decode. Other throwables are rethrown after cleanup.
     */
    public static Bitmap downloadImage(String iUrl) {
        Bitmap bitmap = null;
        BufferedInputStream buf_stream = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(iUrl).openConnection();
            conn.setDoInput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.connect();
            // Reads through an 8192-byte buffer.
            buf_stream = new BufferedInputStream(conn.getInputStream(), 8192);
            bitmap = BitmapFactory.decodeStream(buf_stream);
            buf_stream.close();
            conn.disconnect();
            // Nulling both after a clean close keeps the finally block from closing or
            // disconnecting them a second time.
            buf_stream = null;
            conn = null;
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } catch (OutOfMemoryError e) {
            bitmap = null;
        } catch (Throwable e) {
            throw e;
        } finally {
            // Reached with non-null handles only when decoding failed part-way; a close error here
            // is ignored.
            if (buf_stream != null) {
                try {
                    buf_stream.close();
                } catch (IOException ex) {}
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }
}
