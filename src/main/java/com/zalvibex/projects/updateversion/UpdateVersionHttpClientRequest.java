package com.zalvibex.projects.updateversion;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * @see UpdateVersionAsync
 * @see UpdateVersionHttpResult
 *
 *
 */
public class UpdateVersionHttpClientRequest {

    UpdateVersionHttpClientRequest(){
        defaultHttpClient = new DefaultHttpClient();
    }
    public synchronized UpdateVersionHttpResult httpGetRequest(String url){
        // The GET is stored in a field; the method is synchronized so two calls on one instance do
        // not overwrite each other's request.
        httpGet = new HttpGet(url);
        UpdateVersionHttpResult result=null;
        // The result starts with status 0 and a null body, so a failed request returns status 0
        // and a null body instead of throwing.
        result=new UpdateVersionHttpResult();
        try{
            HttpResponse httpResponse = defaultHttpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            result.statusCode=httpResponse.getStatusLine().getStatusCode();
            // The body is decoded with the charset the response declares, else UTF-8 (an empty
            // charset name throws IllegalCharsetNameException before the body is read).
            result.body = EntityUtils.toString(httpEntity,"UTF-8");
            // Consuming the entity releases the connection for reuse by the client.
            httpEntity.consumeContent();
        }catch(ClientProtocolException e){
            Log.e("check_version_error", "ClientProtocolException:"+e.getMessage());
        }catch (IOException e) {
            Log.e("check_version_error", "IOException:"+e.getMessage());
        }finally{
            // Each check has a client of its own; shutting it down closes its connections.
            defaultHttpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    private HttpPost httpRequest;
    private HttpGet httpGet;

    private DefaultHttpClient defaultHttpClient;

}
