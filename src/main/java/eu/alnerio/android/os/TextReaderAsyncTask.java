/*
 * Fixes ReaderAsyncTask's data type to String. The initResponse overloads wrap either a given
 * string, or the connection's whole input stream read through readAsString, in a Response. The
 * nested listener and processor interfaces bind the generic parameter, so callers need not repeat
 * it.
 */
package eu.alnerio.android.os;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Reads the response body as a {@link String}.
 */
public class TextReaderAsyncTask<Req extends ReaderAsyncTask.Request>
        extends ReaderAsyncTask<Req, String, TextReaderAsyncTask.Response> {

    /**
     * Accepts only the text-specific listener, then hands it to the base class.
     */
    public void setResponseListener(ResponseListener listener) {
        super.setResponseListener(listener);
    }

    public void setBackgroundProcessor(BackgroundProcessor processor) {
        super.setBackgroundProcessor(processor);
    }

    @Override
    protected Response[] initResponses(int size) {
        return new Response[size];
    }

    @Override
    protected Response initResponse(String data) {
        Response response = new Response();

        response.setData(data);

        return response;
    }

    @Override
    protected Response initResponse(HttpURLConnection urlConnection, Request req)
            throws IOException {

        Response response = new Response();

        response.setData(readAsString(urlConnection.getInputStream()));

        return response;
    }

    public interface BackgroundProcessor extends
            ReaderAsyncTask.BackgroundProcessor<TextReaderAsyncTask.Response> {
    }

    public interface ResponseListener extends
            ReaderAsyncTask.ResponseListener<TextReaderAsyncTask.Response> {
    }

    public static class Response extends ReaderAsyncTask.Response<String> {
    }
}
