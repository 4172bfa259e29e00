/*
 * Declares the Retrofit endpoints that ForecaWebClient calls against the configured base URL.
 * authorize gets a token from user and password query parameters, and the other two calls send
 * that token in the Authorization header. fetchTile is marked @Streaming, so Retrofit does not
 * buffer the tile body and the caller reads it.
 */
package yo.radar.foreca.client;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import okhttp3.ResponseBody;

import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.foreca.model.ForecaToken;

public interface ForecaApi {

    @POST("authorize/token")
    Call<ForecaToken> authorize(@Query("user") String user, @Query("password") String password);

    @GET("api/v1/capabilities")
    Call<CapabilitiesData> fetchCapabilities(@Header("Authorization") String authorization);

    /**
     * Path order is zoom, x, y, then the time string and the tile id.
     */
    @GET("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    @Streaming
    Call<ResponseBody> fetchTile(@Path("z") int z, @Path("x") int x, @Path("y") int y, @Path("time") String time, @Path("id") int id, @Header("Authorization") String authorization);
}
