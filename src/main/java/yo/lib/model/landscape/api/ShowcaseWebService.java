/*
 * Declares Retrofit endpoints that all GET the same relative "showcase" path and differ only in
 * query parameters: version_only, none (raw body), groupId, or a from/to range.
 */
package yo.lib.model.landscape.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import okhttp3.ResponseBody;

import yo.lib.model.landscape.api.model.ServerShowcaseInfo;

public interface ShowcaseWebService {
    @GET(value = "showcase")
    Call<ServerShowcaseInfo> getShowcase(@Query(value = "version_only") boolean versionOnly);

    @GET(value = "showcase")
    Call<ResponseBody> getShowcase();

    @GET(value = "showcase")
    Call<ServerShowcaseInfo> getShowcase(@Query(value = "groupId") int id);

    @GET(value = "showcase")
    Call<ServerShowcaseInfo> getShowcase(@Query(value = "from") int fromNumber, @Query(value = "to") int toNumber);
}
