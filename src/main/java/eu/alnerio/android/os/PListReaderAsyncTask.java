/*
 * Parses an HTTP response body as a property list with the dd-plist library and wraps the root
 * NSObject in this class's Response. The setters narrow the base listener and processor types to
 * that Response.
 */
package eu.alnerio.android.os;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;

/**
 * Reads the response body as a property list.
 */

public class PListReaderAsyncTask<Req extends ReaderAsyncTask.Request>
        extends ReaderAsyncTask<Req, NSObject, PListReaderAsyncTask.Response> {

    public void setResponseListener(final ResponseListener listener) {
        super.setResponseListener(listener);
    }

    public void setBackgroundProcessor(final BackgroundProcessor processor) {
        super.setBackgroundProcessor(processor);
    }

    @Override
    protected Response[] initResponses(final int size) {
        // The base class receives an array typed to this Response, with the requested length.
        return new Response[size];
    }

    @Override
    protected Response initResponse(final NSObject data) {
        Response response = new Response();

        response.setData(data);

        return response;
    }

    @Override
    protected Response initResponse(final HttpURLConnection urlConnection, final Request req)
            throws Exception {
        Response response = new Response();

        // The stream goes straight to PropertyListParser without first being read into a String,
        // and any parse failure leaves initResponse under the broad Exception this override
        // declares.
        response.setData(PropertyListParser.parse(new BufferedInputStream(urlConnection.getInputStream())));

        return response;
    }


    public interface BackgroundProcessor extends
            ReaderAsyncTask.BackgroundProcessor<PListReaderAsyncTask.Response> {
    }

    public interface ResponseListener extends
            ReaderAsyncTask.ResponseListener<PListReaderAsyncTask.Response> {
    }

    public static class Response extends ReaderAsyncTask.Response<NSObject> {
    }

}
