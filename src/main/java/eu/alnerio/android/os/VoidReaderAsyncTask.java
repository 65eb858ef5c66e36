/*
 * Specialises the generic reader for requests whose body is not wanted. Both response factories
 * return a fresh, empty Response, so listeners learn only that the request finished. The nested
 * interfaces fix the generic listener and processor types to this Response, and the setters
 * forward them to the superclass.
 */
package eu.alnerio.android.os;

import java.net.HttpURLConnection;

/**
 * Sends the request and ignores the response body; only the response code counts.
 */
public class VoidReaderAsyncTask<Req extends ReaderAsyncTask.Request>
        extends ReaderAsyncTask<Req, Void, VoidReaderAsyncTask.Response> {

    public void setResponseListener(ResponseListener listener) {
        super.setResponseListener(listener);
    }

    public void setBackgroundProcessor(BackgroundProcessor processor) {
        super.setBackgroundProcessor(processor);
    }

    /**
     * Java cannot create an array of a generic type parameter, so this subclass supplies a
     * Response array of the requested size.
     */
    @Override
    protected Response[] initResponses(int size) {
        return new Response[size];
    }

    @Override
    protected Response initResponse(Void data) {
        return new Response();
    }

    @Override
    protected Response initResponse(HttpURLConnection urlConnection, Request req) {
        return new Response();
    }

    public interface BackgroundProcessor extends
            ReaderAsyncTask.BackgroundProcessor<VoidReaderAsyncTask.Response> {
    }

    public interface ResponseListener extends
            ReaderAsyncTask.ResponseListener<VoidReaderAsyncTask.Response> {
    }

    public static class Response extends ReaderAsyncTask.Response<Void> {
    }
}
