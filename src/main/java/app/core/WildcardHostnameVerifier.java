package app.core;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * When the delegate's verification fails, retries each CN that begins with a wildcard "*."
 * using the part after the wildcard, for any host but that bare part, which a wildcard does not
 * cover.
 */
class WildcardHostnameVerifier extends AbstractVerifier {

    private final X509HostnameVerifier delegate;

    public WildcardHostnameVerifier(X509HostnameVerifier delegate) {
        this.delegate = delegate;
    }

    @Override
    public void verify(String host, String[] cns, String[] subjectAlts)
            throws SSLException {
        try {
            delegate.verify(host, cns, subjectAlts);
        } catch (SSLException e) {
            // initial verification failed
            // accept only if the tail of a wildcard CN "*." matches a host other than the tail
            boolean matched = false;
            // Every CN is tried; a single one passing is enough, and if none passes the original
            // exception is rethrown.
            for (String cn : cns){
                // For CN "*.example.com", host "example.com" is skipped, while host
                // "a.example.com" is checked again against "example.com".
                if(cn.startsWith("*.") && !cn.substring(2).equalsIgnoreCase(host)){
                    try{
                        // try to match the tail after the wildcard
                        delegate.verify(host, new String[]{cn.substring(2)}, subjectAlts);
                        matched = true;
                    }catch(Exception ignored){

                    }
                }
            }
            if(!matched){
                throw e;
            }
        }
    }
}
