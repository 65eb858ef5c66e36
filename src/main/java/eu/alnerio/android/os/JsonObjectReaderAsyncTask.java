/*
 * Reads a whole HTTP response body as text, parses it into an org.json JSONObject, and wraps the
 * result in this class's Response. The setters narrow the base listener and processor types to
 * that Response.
 */
package eu.alnerio.android.os;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the response body as a {@link JSONObject}.
 */
public class JsonObjectReaderAsyncTask<Req extends ReaderAsyncTask.Request>
        extends ReaderAsyncTask<Req, JSONObject, JsonObjectReaderAsyncTask.Response> {

    public void setResponseListener(ResponseListener listener) {
        super.setResponseListener(listener);
    }

    public void setBackgroundProcessor(BackgroundProcessor processor) {
        super.setBackgroundProcessor(processor);
    }

    @Override
    protected Response[] initResponses(int size) {
        // The base class receives an array typed to this Response, with the requested length.
        return new Response[size];
    }

    @Override
    protected Response initResponse(JSONObject data) {
        Response response = new Response();

        response.setData(data);

        return response;
    }

    @Override
    protected Response initResponse(HttpURLConnection urlConnection, Request req)
            throws IOException, JSONException {

        Response response = new Response();

        String data = readAsString(urlConnection.getInputStream());

        // A body whose top level is not an object, such as [1,2], makes this constructor throw
        // JSONException, and that exception leaves initResponse.
        response.setData(new JSONObject(data));

        return response;
    }


    public interface BackgroundProcessor extends
            ReaderAsyncTask.BackgroundProcessor<JsonObjectReaderAsyncTask.Response> {
    }

    public interface ResponseListener extends
            ReaderAsyncTask.ResponseListener<JsonObjectReaderAsyncTask.Response> {
    }

    public static class Response extends ReaderAsyncTask.Response<JSONObject> {
    }
}
