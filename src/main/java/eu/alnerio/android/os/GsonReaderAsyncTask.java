/*
 * Reads an HTTP response body as text and turns it into an instance of a caller-chosen class with
 * Gson. Each constructor stores the target class and builds one Gson for the task, and subclasses
 * can adjust the builder through buildGson. initAlienResponse uses that same Gson to read a
 * different class from a given connection.
 */
package eu.alnerio.android.os;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

/**
 * Reads the response body as JSON and maps it with Gson to the given data model class.
 */

public class GsonReaderAsyncTask<Req extends ReaderAsyncTask.Request, DataModel>
        extends ReaderAsyncTask<Req, DataModel, GsonReaderAsyncTask.Response<DataModel>> {

    private Gson gson;
    private Class<DataModel> clazz;


    public GsonReaderAsyncTask(Class<DataModel> clazz) {
        initGson(clazz);
    }

    public GsonReaderAsyncTask(Class<DataModel> clazz, boolean reportable) {
        super(reportable);
        initGson(clazz);
    }

    public void setResponseListener(ResponseListener<DataModel> listener) {
        super.setResponseListener(listener);
    }

    public void setBackgroundProcessor(BackgroundProcessor<DataModel> processor) {
        super.setBackgroundProcessor(processor);
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own field
     * initialisers and must not depend on them.
     */
    protected void buildGson(GsonBuilder builder) {
        /* override this method to tune GsonBuilder */
    }

    private void initGson(Class<DataModel> clazz) {
        this.clazz = clazz;

        // disableHtmlEscaping keeps characters such as < and = literal when Gson writes JSON. It
        // does not change parsing.
        GsonBuilder builder = new GsonBuilder().disableHtmlEscaping();

        buildGson(builder);

        gson = builder.create();
    }

    @Override
    protected Response<DataModel>[] initResponses(int size) {
        // Java cannot create generic arrays, so a raw Response array is built and returned
        // unchecked.
        return new Response[size];
    }

    @Override
    protected Response<DataModel> initResponse(DataModel data) {
        Response<DataModel> response = new Response();

        response.setData(data);

        return response;
    }

    @Override
    protected Response<DataModel> initResponse(HttpURLConnection urlConnection, Request req)
            throws IOException, JSONException {

        Response<DataModel> response = new Response();

        String data = readAsString(urlConnection.getInputStream());

        // Malformed JSON makes Gson throw its unchecked JsonSyntaxException, not the declared
        // JSONException.
        response.setData(gson.fromJson(data, clazz));

        return response;
    }

    protected <AlienDataModel> Response<AlienDataModel> initAlienResponse(
            HttpURLConnection urlConnection, Class<AlienDataModel> clazz)
            throws IOException, JSONException {

        Response<AlienDataModel> response = new Response();

        String data = readAsString(urlConnection.getInputStream());

        response.setData(gson.fromJson(data, clazz));

        return response;
    }

    public interface BackgroundProcessor<DataModel> extends
            ReaderAsyncTask.BackgroundProcessor<GsonReaderAsyncTask.Response<DataModel>> {
    }

    public interface ResponseListener<DataModel> extends
            ReaderAsyncTask.ResponseListener<GsonReaderAsyncTask.Response<DataModel>> {
    }

    public static class Response<DataModel> extends ReaderAsyncTask.Response<DataModel> {
    }
}
