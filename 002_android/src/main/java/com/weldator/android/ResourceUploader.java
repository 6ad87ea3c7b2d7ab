/*
 * Uploads a snapshot of a queue's elements on a background task and reports the outcome to an
 * UploadListener. It sends either one request per element or chunked block requests.
 * ElementExtractor turns each queued element into a request model, CallFactory builds the Retrofit
 * call, and ApiClient performs it; the response status decides whether to continue. Both paths
 * stop at server errors, null responses and 401/403 client errors, returning the elements handled
 * so far and any response bodies collected. The queue is only read here, and pushedElements tells
 * the listener which elements were handled.
 */
package com.weldator.android;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.LinkedList;

import retrofit2.Call;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

/**
 * Generic over the queued element, the request model, the per-element response model and the block
 * response model.
 */
class ResourceUploader <Enq extends Queue.IElement, ReqMod, ResMod, BlockResMod> {
    private final String uploadTag;
    private final Context context;
    private final ElementExtractor<Enq, ReqMod> extractor;
    private final CallFactory<ReqMod, ResMod, BlockResMod> callFactory;
    /**
     * Chunk size for block uploads; null falls back to 100 in takeNextBatch.
     */
    private final Integer maxBlockDimension;

    enum UploadMethod {
        SINGLE,
        BLOCK
    }

    /**
     * Returns the request model for a queued element. The single path skips elements for which it
     * returns null.
     */
    interface ElementExtractor<Enq,ReqMod> {
        ReqMod extract(Enq enqueuedElement);
    }

    /**
     * buildCall serves the SINGLE path and buildBlockCall the BLOCK path, each given the ApiClient
     * that will perform the call.
     */
    interface CallFactory<ReqMod, ResMod, BlockResMod> {
        Call<BlockResMod> buildBlockCall(LinkedList<ReqMod> block, ApiClient apiClient);

        Call<ResMod> buildCall(ReqMod request, ApiClient apiClient);
    }

    interface UploadListener<Enq,ResMod> {
        void onResult(UploadResult<Enq, ResMod> result);
    }

    /**
     * Outcome passed to the listener. succeeded is true only when error is null, and the lists
     * hold what was done before any stop.
     */
    static class UploadResult<Enq, ResMod> {
        final boolean succeeded;
        /**
         * pushedElements lists elements the server accepted, plus those rejected with a client
         * code other than 401/403.
         */
        @NonNull final LinkedList<Enq> pushedElements;
        /**
         * serverObjects holds response bodies and is filled only when bodyExpected is true.
         */
        @NonNull final LinkedList<ResMod> serverObjects;
        final ErrorCode error;

        private UploadResult(@NonNull LinkedList<Enq> pushedElements, @NonNull LinkedList<ResMod> serverObjects, ErrorCode error) {
            this.succeeded = (error == null);
            this.pushedElements = pushedElements;
            this.serverObjects = serverObjects;
            this.error = error;
        }

        /**
         * Used when nothing was attempted, so both lists are empty.
         */
        private UploadResult(ErrorCode error) {
            this.succeeded = false;
            this.error = error;
            this.pushedElements = new LinkedList<>();
            this.serverObjects = new LinkedList<>();
        }
    }

    ResourceUploader(Context context, String serviceName, ElementExtractor<Enq, ReqMod> extractor,
                     CallFactory<ReqMod, ResMod, BlockResMod> callFactory,
                     Integer maxBlockDimension) {
        this.context = context;
        this.uploadTag = serviceName + "-" + "UPLOADER";
        this.extractor = extractor;
        this.callFactory = callFactory;
        this.maxBlockDimension = maxBlockDimension;
    }

    private void uploadSingle(
            Queue<Enq> queue, final UploadListener<Enq, ResMod> listener, final ApiClient apiClient,
            final boolean bodyExpected
    ) {
        // The API tag is used only for this start message; the rest logs under uploadTag.
        String tag = uploadTag + "-" + "API";
        Logger.info(tag, "Uploading " + queue.getClass().getName());
        // Checked on the calling thread. When offline, the listener is called synchronously and no
        // task is started.
        if (!apiClient.connectivityMonitor.isConnected()) {
            Logger.info(uploadTag, "No internet connection");
            listener.onResult(
                    new UploadResult<>(ErrorCode.NO_NETWORK)
            );
            return;
        }
        // Copies the elements so the background thread drains its own list front to back with
        // removeFirst.
        final LinkedList<Enq> remaining = new LinkedList<>(queue.getQueue());
        // ThreadedTask holds a wake lock and runs on a fresh thread, delivering the result through
        // onResult.
        new ThreadedTask<UploadResult<Enq, ResMod>>(context) {

            final LinkedList<Enq> pushedElements = new LinkedList<>();
            final LinkedList<ResMod> serverObjects = new LinkedList<>();

            // The element counts as pushed even when an expected body is missing; that case is
            // only logged.
            private void storeSingleResponse(Enq currentElement, ApiClient.ApiResponse<ResMod> response) {
                this.pushedElements.add(currentElement);
                // Bodies are collected only when the caller asked for them; otherwise
                // serverObjects stays empty.
                if (bodyExpected) {
                    if (response.body != null) {
                        this.serverObjects.add(response.body);
                    } else {
                        Logger.error(uploadTag,  "No Body in Server response with code: " + response.status.code);
                    }
                }
            }
            // Returns false for 401 and 403, so the loop aborts with CLIENT_ERROR. Other client
            // codes mark the element as pushed and the upload continues.
            private boolean handleClientError(Enq currentElement, ApiClient.ApiResponse<ResMod> response) {
                switch (response.status.code) {
                    case HTTP_UNAUTHORIZED:
                    case HTTP_FORBIDDEN:
                        try {
                            // Try to serialize the element and add it to the error message
                            Logger.error(
                                    uploadTag,  "Unexpected Error; code;" + response.status.code +
                                            "; error message; " + response.errorBody + "; resource element; " +
                                            new Gson().toJson(currentElement)
                            );
                        } catch (Exception ignored) {}
                        // Stop the upload
                        return false;
                    default:
                        pushedElements.add(currentElement);
                        break;
                }
                return true;
            }
            @Override
            protected UploadResult<Enq, ResMod> doInBackground() {
                while (!remaining.isEmpty()) {
                    Enq currentElement = remaining.removeFirst();
                    ReqMod view = extractor.extract(currentElement);
                    // An element without a view is neither sent nor added to pushedElements.
                    if (view == null) {
                        Logger.error(uploadTag, "Error while extracting view");
                        continue;
                    }
                    Call<ResMod> uploadCall = callFactory.buildCall(view, apiClient);

                    ApiClient.ApiResponse<ResMod> response = apiClient.performRequest(uploadCall);

                    // statusCode classifies the response; code is the raw HTTP status used for
                    // logging and for the 401/403 check.
                    switch (response.status.statusCode) {
                        case SUCCESS:
                            Logger.debug("POSITION_UPLOAD", "resource uploaded");
                            storeSingleResponse(currentElement, response);
                            break;
                        case SERVER_ERROR: {
                            Logger.warning(uploadTag, "Unsuccessful response: " + response.status.code);
                            // The current element and every later one are left out of
                            // pushedElements, so the result covers only earlier elements.
                            return new UploadResult<>(this.pushedElements, this.serverObjects, ErrorCode.SERVER_ERROR);
                        }
                        case CLIENT_ERROR: {
                            Logger.error(uploadTag, "Unsuccessful response: " + response.status.code);
                            if (!handleClientError(currentElement, response)) {
                                return new UploadResult<>(this.pushedElements, this.serverObjects, ErrorCode.CLIENT_ERROR);
                            }
                            break;
                        }
                        case NULL_RESPONSE:
                            Logger.warning(uploadTag, "Null response");
                            return new UploadResult<>(this.pushedElements, this.serverObjects, ErrorCode.NULL_RESPONSE);
                        // Unknown statuses are logged, and the element is skipped without being
                        // marked pushed.
                        default:
                            Logger.error(
                                    uploadTag,  "Unexpected Response Status; " + response.status.statusCode.name() +
                                            "; code; " + response.status.code
                            );
                            break;
                    }
                }
                // A null error makes succeeded true even if some elements were skipped.
                return new UploadResult<>(this.pushedElements, this.serverObjects, null);
            }

            @Override
            protected void onResult(UploadResult<Enq, ResMod> uploadResult) {
                Logger.info(uploadTag, "Finished uploading. sending result to listener");
                listener.onResult(uploadResult);
            }
        }.execute();
    }

    private void uploadBlock(
            final Queue<Enq> queue, final UploadListener<Enq, ResMod> listener, final ApiClient apiClient,
            final boolean bodyExpected
    ) {
        String tag = uploadTag + "-" + "API";
        Logger.info(tag, "Uploading " + queue.getClass().getName());
        if (!apiClient.connectivityMonitor.isConnected()) {
            Logger.info(uploadTag, "No internet connection");
            listener.onResult(
                    new UploadResult<>(ErrorCode.NO_NETWORK)
            );
            return;
        }
        final LinkedList<Enq> remaining = new LinkedList<>(queue.getQueue());
        // Uses ThreadedTaskBase directly, so unlike the single path no wake lock is held during
        // block uploads. The result arrives through onPostExecute.
        new ThreadedTaskBase<UploadResult<Enq, ResMod>>(context) {

            final LinkedList<Enq> pushedElements = new LinkedList<>();
            final LinkedList<ResMod> serverObjects = new LinkedList<>();

            private void storeBlockResponse(LinkedList<Enq> chunk, ApiClient.ApiResponse<BlockResMod> chunkResponse) {
                this.pushedElements.addAll(chunk);
                // The whole chunk is marked pushed before the body is inspected, so a missing or
                // unexpected body does not undo it.
                if (bodyExpected) {
                    BlockResMod body = chunkResponse.body;
                    if (body == null) {
                        Logger.error(uploadTag,  "No Body in Server response with code: " + chunkResponse.status.code);
                        return;
                    }
                    // Only an ApiClient.Block body yields items; any other body type adds nothing
                    // to serverObjects.
                    if (!(body instanceof ApiClient.Block)) {
                        return;
                    }
                    ApiClient.Block<?> bodyBlock = (ApiClient.Block<?>) body;
                    LinkedList<?> items = bodyBlock.items;
                    // The cast is unchecked: items are assumed to be ResMod instances.
                    if (items != null) {
                        //noinspection unchecked
                        this.serverObjects.addAll((LinkedList<ResMod>) items);
                    } else {
                        Logger.warning(uploadTag, "No items identified in Server response");
                    }
                }
            }

            private boolean handleBlockClientError(LinkedList<Enq> chunk, ApiClient.ApiResponse<BlockResMod> chunkResponse) {
                // 401 and 403 stop the upload and log the chunk as JSON. The Gson call is guarded,
                // so a serialization failure cannot stop the error path.
                int httpCode = chunkResponse.status.code;
                switch (httpCode) {
                    case HTTP_UNAUTHORIZED:
                    case HTTP_FORBIDDEN:
                        try {
                            // Try to serialize the element and add it to the error message
                            Logger.error(
                                    uploadTag,  "Unexpected Error; code;" + httpCode +
                                            "; error message; " + chunkResponse.errorBody + "; resource element; " +
                                            new Gson().toJson(chunk)
                            );
                        } catch (Exception ignored) {}
                        return false;
                    default:
                        this.pushedElements.addAll(chunk);
                        return true;
                }
            }

            // Takes up to blockDimension elements from the front of remaining. For example, 250
            // elements with a limit of 100 give chunks of 100, 100 and 50.
            private LinkedList<Enq> takeNextBatch() {
                LinkedList<Enq> chunk = new LinkedList<>();
                int blockDimension = maxBlockDimension != null ? maxBlockDimension : 100;
                for (int i = 0; i < blockDimension; i++) {
                    if (remaining.isEmpty()) {
                        break;
                    }
                    chunk.add(remaining.removeFirst());
                }
                return chunk;
            }
            // Unlike the single path, a null view is kept in the block rather than skipped.
            private LinkedList<ReqMod> toRequests(LinkedList<Enq> chunk) {
                LinkedList<ReqMod> block = new LinkedList<>();
                for (Enq enqurdElement : chunk) {
                    ReqMod view = extractor.extract(enqurdElement);
                    block.add(view);
                }
                return block;
            }
            @Override
            protected UploadResult<Enq, ResMod> doInBackground() {
                while (!remaining.isEmpty()) {
                    // The chunk is removed from remaining before the request, so a failed chunk is
                    // not retried within this run.
                    LinkedList<Enq> chunk = takeNextBatch();
                    LinkedList<ReqMod> block = toRequests(chunk);

                    Call<BlockResMod> uploadCall = callFactory.buildBlockCall(block, apiClient);

                    ApiClient.ApiResponse<BlockResMod> chunkResponse = apiClient.performRequest(uploadCall);

                    switch (chunkResponse.status.statusCode) {
                        case SUCCESS:
                            Logger.debug(uploadTag, "block of resources uploaded");
                            storeBlockResponse(chunk, chunkResponse);
                            break;
                        case SERVER_ERROR: {
                            Logger.warning(uploadTag, "Unsuccessful response: " + chunkResponse.status.code);
                            // The whole failing chunk is excluded from pushedElements, along with
                            // every chunk not yet sent.
                            return new UploadResult<>(this.pushedElements, this.serverObjects, ErrorCode.SERVER_ERROR);
                        }
                        case CLIENT_ERROR: {
                            Logger.warning(uploadTag, "Unsuccessful response: " + chunkResponse.status.code);
                            // For codes other than 401/403, the whole chunk is marked pushed and
                            // the next chunk is sent.
                            if (!handleBlockClientError(chunk, chunkResponse)) {
                                return new UploadResult<>(this.pushedElements, this.serverObjects, ErrorCode.CLIENT_ERROR);
                            }
                            break;
                        }
                        // A null response ends the upload like a server error, keeping only
                        // earlier chunks as pushed.
                        case NULL_RESPONSE:
                            Logger.warning(uploadTag, "Null response");
                            return new UploadResult<>(this.pushedElements, this.serverObjects, ErrorCode.NULL_RESPONSE);

                        default:
                            Logger.error(
                                    uploadTag, "Unexpected Response Status; " + chunkResponse.status.statusCode.name() +
                                            "; code; " + chunkResponse.status.code
                            );
                            break;
                    }
                }
                return new UploadResult<>(this.pushedElements, this.serverObjects, null);
            }

            @Override
            protected void onPostExecute(UploadResult<Enq, ResMod> result) {
                // Runs after doInBackground returns. Once the task has started, this is the only
                // place the block path calls the listener.
                Logger.info(uploadTag, "Finished uploading. sending result to listener");
                listener.onResult(result);
            }
        }.execute();
    }

    /**
     * Entry point; the chosen method decides the request shape and which task base runs it.
     */
    void upload(
            UploadMethod uploadMethod, Queue<Enq> queue, final UploadListener<Enq, ResMod> listener,
            final ApiClient apiClient, final boolean bodyExpected) {
        switch (uploadMethod) {
            case SINGLE:
                uploadSingle(queue, listener, apiClient, bodyExpected);
                break;
            case BLOCK:
                uploadBlock(queue, listener, apiClient, bodyExpected);
                break;
            default:
                Logger.error(uploadTag,  "Missing switch case for UploadMethod");
        }
    }
}
