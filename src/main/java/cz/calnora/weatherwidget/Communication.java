package cz.calnora.weatherwidget;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Komunikacni trida pro praci s HTTP protokolem.:
 * 1. Pri komunikaci pres SSL se overuje certifikat serveru i jmeno hostitele
 * 2. volajici metoda muze zapisovat data i cist data (synchronne)
 */
public class Communication {
    private String contentType;  // content-type 
	private HttpRequestBase httpRequest;
	private byte[] data;  // prijata data v browe (response body)

	private String errorMessage = "";  // popis posledni chyby
	
    // Product name 
    private static final String PRODUCT_NAME = "WeatherWidget"; 

    // HTTP communication status
    private HttpClient httpclient;  
    
    public byte [] getData(){
    	return data;
    }
    
    public String getContentType(){
    	return contentType;
    }

    /**
     * Ukonci probihajici http spojeni
     */
    public void cancel(){
    	// Throws if called before http() has created a request.
    	httpRequest.abort();  
    }
    
	/**
	 * Vraci popis/text posledni chyby http spojeni pote co metoda {@link #http(String, String)}
	 * vratila kod chyby.
	 * @return popis posledni chyby pripojeni
	 */
	public String getErrorMessage(){
		return errorMessage;
	}
	
    
	/** Realizuje http spojeni s metodou POST, nebo GET pokud nejsou data k odeslani
	 * @param url  URL adresa
	 * @param postdata  obsah data v POST requestu, muze byt null
	 * @return  navratovy kod
	 */
	public int http(String url, String postdata) {
		// Stays -1 when an exception occurs, so callers see -1 and read getErrorMessage().
		int err = -1;
		Log.d("zacina...");
		Log.d("  url      = " + url);
		Log.d("  postdata = " + postdata);
		// Only https gets the custom client, fixed to port 443; a port in the URL is not honoured.
		if (url.startsWith("https")){
			httpclient = createHttpClient("https",443);
		} else {
			httpclient = new DefaultHttpClient(); 
		}
		try {
			if (postdata != null){
				// POST request
		        httpRequest = new HttpPost(url);
		   		((HttpPost)httpRequest).setEntity(new StringEntity(postdata,"UTF-8"));	
			} else {
				// GET request
				httpRequest = new HttpGet(url);  // builds an HttpGet object with a get request to the URL
			}
			// Sent for GET too, along with the text/xml content type.
			httpRequest.setHeader("User-Agent","Apache-HttpClient (" + Build.MODEL + ";" + PRODUCT_NAME + "; Android " + Build.VERSION.RELEASE +")");
			httpRequest.setHeader("Content-Type","text/xml");	
			Log.d("zacina httpclient.execute...");
			HttpResponse response = httpclient.execute(httpRequest);
			int status = response.getStatusLine().getStatusCode();  // HTTP status
			// May be -1 when the server sends no length; only logged.
			long len = response.getEntity().getContentLength();
			Header ct = response.getEntity().getContentType();
			contentType = (ct != null ? ct.getValue() : "");
			Log.d("http_status=" + status + " content_len=" + len + " content_type=" + contentType);
			// Any status above zero, including 4xx and 5xx, reads the body; callers must check the
			// returned status themselves.
			if (status > 0){  // ok
				InputStream is = response.getEntity().getContent();
				BufferedInputStream bis = new BufferedInputStream(is, 1024);				
				ByteArrayBuffer baf = new ByteArrayBuffer(1024);				
				int current;
				Log.d("zacina cteni dat...");
				while(true){
					// cyklus cteni dat
					if ((current = bis.read()) == -1) break;
					// Reads one byte at a time; the buffer grows from 1024 as needed.
					baf.append(current);										
				}
				this.data = baf.toByteArray();
				// Logs the whole body as text, even for image data.
				Log.d("precteno bajtu: " + data.length + " data: " + new String(data));
			}
			err = status;
		} catch (UnknownHostException e){
			errorMessage = "probl\u00e9m s p\u0159ipojen\u00edm k s\u00edti";
		} catch (Exception e) {
			errorMessage = e.toString();
			Log.d("Chyba: " + e);
		}
		// Dropped after each call, so every request builds a new client and connection.
		httpclient = null;
		
		Log.d("konci. status=" + err);
		return err;
	}
        
	
    
    /** Factory protokolu
     * @param prot  retezec identifikujici protokol: "http" nebo "https"
     * @param port  port spojeni, 80 nebo 443
     * @return  referece na vytvoreny http klient, nebo null pri chybe
     */
    private DefaultHttpClient createHttpClient(String prot, int port) { 
    	DefaultHttpClient httpClient = null;
    	
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // Applies to request content; the POST entity is still encoded as UTF-8.
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, true);

        ExtSSLSocketFactory sf;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            sf = new ExtSSLSocketFactory(trustStore);
            sf.setHostnameVerifier(ExtSSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);        
        } catch (Exception e) {
        	// Returns null, so http() would fail on execute and report the error through the
        	// catch.
        	return httpClient;  // krizova reakce
        }
                
        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme(prot, sf, port));
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
        httpClient = new DefaultHttpClient(conMgr, params);
        
        return httpClient;
    }
    
        
    /** Trida zabezpecujici praci s certifikatem
     */
    public class ExtSSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public ExtSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // vychozi systemove trust managery overuji certifikat serveru
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Wraps the plain socket with TLS, then checks the host name against the certificate
            // before returning it.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }	
}
