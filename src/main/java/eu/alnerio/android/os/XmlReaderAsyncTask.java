/*
 * Specialises the generic reader to yield DOM documents. initResponse(HttpURLConnection, Request)
 * parses the connection's stream into a Document, and initResponse(Document) wraps a document that
 * is already at hand. The nested interfaces bind the listener and processor types to this
 * Response, and the setters forward them to the superclass.
 */
package eu.alnerio.android.os;

import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads the response body as a DOM {@link Document}.
 */
public class XmlReaderAsyncTask<Req extends ReaderAsyncTask.Request>
        extends ReaderAsyncTask<Req, Document, XmlReaderAsyncTask.Response> {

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
    protected Response initResponse(Document data) {
        Response response = new Response();

        response.setData(data);

        return response;
    }

    @Override
    protected Response initResponse(HttpURLConnection urlConnection, Request req)
            throws Exception {

        // A new DocumentBuilderFactory is made on every call. Any parse or I/O error leaves this
        // method as an exception before a Response is returned.
        Response response = new Response();

        // The stream goes straight to the parser, which honours the declared encoding.
        response.setData(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(urlConnection.getInputStream()));

        return response;
    }

    public interface BackgroundProcessor extends
            ReaderAsyncTask.BackgroundProcessor<XmlReaderAsyncTask.Response> {
    }

    public interface ResponseListener extends
            ReaderAsyncTask.ResponseListener<XmlReaderAsyncTask.Response> {
    }

    public static class Response extends ReaderAsyncTask.Response<Document> {
    }
}
