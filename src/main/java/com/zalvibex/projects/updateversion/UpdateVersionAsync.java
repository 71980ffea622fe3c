/*
 * Runs the version request off the main thread and hands the body back through a single callback
 * method, which is called on the main thread from onPostExecute.
 */
package com.zalvibex.projects.updateversion;

import android.os.AsyncTask;

/**

 *
 * @see  UpdateVersionHttpClientRequest
 * @see UpdateVersionHttpResult
 *
 */
public class UpdateVersionAsync extends AsyncTask<String, String, UpdateVersionHttpResult>{

    @Override
    protected UpdateVersionHttpResult doInBackground(String... params) {
        // The varargs passed to execute are ignored, and the URL comes from setUrl.
        UpdateVersionHttpClientRequest httpClientRequest=new UpdateVersionHttpClientRequest();
        return httpClientRequest.httpGetRequest(url);
    }

    @Override
    protected void onPostExecute(UpdateVersionHttpResult result) {

        String body = result.body;
        // Only status 200 with a non-empty body counts as success. A network error leaves status 0
        // and body null, so the callback gets "".
        if(200==result.statusCode&&body!=null&&!body.equals("")){
            zalvibexAsyncCallback.onTaskCallback(body);
        }else{
            zalvibexAsyncCallback.onTaskCallback("");
        }

    }



    public interface ZalvibexAsyncCallback{
        void onTaskCallback(String jsonStr);
    }
    private ZalvibexAsyncCallback zalvibexAsyncCallback;

    public void setZalvibexAsyncCallback(ZalvibexAsyncCallback zalvibexAsyncCallback) {
        this.zalvibexAsyncCallback = zalvibexAsyncCallback;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    private String url;
}
