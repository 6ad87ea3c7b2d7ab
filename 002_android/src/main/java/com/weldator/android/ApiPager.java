/*
 * Collects every item of a paged API listing. It asks a caller-supplied PageCallFactory for a call
 * at the current offset, runs it through ApiClient.performRequest, and appends that page's items
 * until a page has no next link. The first call gets a null offset, and each later offset comes
 * from the previous page's paging.next. The outcome is a PagerResult whose error is null on
 * success; on failure its resources are either the partial list or null, depending on the status.
 */
package com.weldator.android;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.LinkedList;

import retrofit2.Call;

class ApiPager<R> {

  /**
   * Returns null when either the body or its items array is missing, which fetchAllPages turns
   * into UNEXPECTED_ERROR; an empty items array is returned as is and adds nothing.
   */
  private R[] extractItems(@NonNull ApiClient.ApiResponse<ApiClient.NewPage<R>> response) {
    if(response.body == null) {
      Logger.error("API-PAGER", "null resource in extractItems()");
      return null;
    }

    if(response.body.items == null) {
      Logger.error("API-PAGER", "null items in extractItems()");
      return null;
    }

    Logger.debug("API-PAGER", "found " + response.body.items.length + " items");

    return response.body.items;
  }

  PagerResult<R> fetchAllPages(ApiClient apiClient, PageCallFactory<R> pageCallFactory) {
    LinkedList<R> result = new LinkedList<>();
    // null requests the first page; afterwards it holds the offset taken from the previous page's
    // paging.next.
    String offsetVal = null;

    do {
      Call<ApiClient.NewPage<R>> call = pageCallFactory.createCall(offsetVal);
      ApiClient.ApiResponse<ApiClient.NewPage<R>> response = apiClient.performRequest(call);

      switch (response.status.statusCode) {
        case SUCCESS:
          Logger.debug("API-PAGER", "page received");
          R[] items = extractItems(response);
          if(items == null) return new PagerResult<>(result, ErrorCode.UNEXPECTED_ERROR);
          result.addAll(Arrays.asList(items));
          // No next link means the last page was read, so the list is returned with a null error
          // and isSuccess() is true; three pages of 2 items give 6 items in page order.
          if(response.body.paging.next == null) return new PagerResult<>(result, null);
          offsetVal = response.body.paging.next.offset;
          break;

        case SERVER_ERROR:
          Logger.warning("API-PAGER", "Unsuccessful response: " + response.errorBody);
          // Here, unlike a client error, the items already gathered are dropped and resources is
          // null.
          return new PagerResult<>(null, ErrorCode.SERVER_ERROR);

        case CLIENT_ERROR:
          Logger.error("API-PAGER", "Unsuccessful response: " + response.errorBody);
          // A client error returns the pages gathered so far with CLIENT_ERROR, so isSuccess() is
          // false.
          return new PagerResult<>(result, ErrorCode.CLIENT_ERROR);

        case NULL_RESPONSE:
          Logger.warning("API-PAGER", "Null response");
          return new PagerResult<>(null, ErrorCode.NULL_RESPONSE);

        default:
          Logger.error("API-PAGER", "Unexpected Response Status; "
              + response.status.statusCode.name() + "; code; " + response.status.code);
          return new PagerResult<>(null, ErrorCode.UNEXPECTED_ERROR);
      }
    } while (true);
  }

  /**
   * resources is null after a server error, a null response or an unexpected status, and partial
   * after a client error or missing items, so callers must check isSuccess() and null before use.
   */
  static class PagerResult<R> {
    final LinkedList<R> resources;
    final ErrorCode error;

    PagerResult(LinkedList<R> resources, ErrorCode error) {
      this.resources = resources;
      this.error = error;
    }

    boolean isSuccess() {
      return error == null;
    }
  }

  /**
   * Builds the Retrofit call for one page; offset is null for the first page.
   */
  interface PageCallFactory<R> {
    Call<ApiClient.NewPage<R>> createCall(String offset);
  }

}
