package yo.radar.foreca.client;

import i.b.f_2;
import i.b.i_2;
import i.b.o;
import i.b.s;
import i.b.t;
import i.b.w;

import okhttp3.ResponseBody;

import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.foreca.model.ForecaToken;

/**
 * Paths are relative to the base URL from RadarSettings.
 */
public interface ForecaApi {

    /**
     * The user name and password are sent as query parameters.
     */
    @o(a = "authorize/token")
    i.b_2<ForecaToken> authorize(@t(a = "user") String user, @t(a = "password") String password);

    @f_2(a = "api/v1/capabilities")
    i.b_2<CapabilitiesData> fetchCapabilities(@i_2(a = "Authorization") String authorization);

    /**
     * Path order is z/x/y, while the caller passes x, y, z as separate arguments.
     */
    @f_2(a = "api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    @w
    i.b_2<ResponseBody> fetchTile(@s(a = "z") int z, @s(a = "x") int x, @s(a = "y") int y, @s(a = "time") String time, @s(a = "id") int id, @i_2(a = "Authorization") String authorization);
}
