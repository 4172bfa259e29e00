/*
 * Lists the landscapes built into the app, each as its class plus a manifest JSON. It turns a
 * descriptor into a LandscapeInfo whose local path is a given prefix plus the id with the native
 * prefix cut off. It also keeps a plain list of the native ids, with helpers to test an id for
 * that prefix and to strip it. The same 13-character prefix and cut appear in createLandscapeInfo
 * and toLandscapeId, so they have to change together.
 */
package yo.lib.gl.landscapes;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.json.JsonUtil;
import rs.lib.util.Utils;

import yo.lib.gl.airport.AirportLandscape;
import yo.lib.gl.landscapes.americana.AmericanaLandscape;
import yo.lib.gl.mediterranean.MediterraneanLandscape;
import yo.lib.gl.landscapes.pagoda.PagodaLandscape;
import yo.lib.gl.landscapeparts.TownLandscape;
import yo.lib.gl.landscapes.valley.ValleyLandscape;
import yo.lib.gl.landscapes.village.VillageLandscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.SkyLandscape;

public class NativeLandscapes {

    /**
     * Eight entries. Manifest keys are unquoted, and every value, numbers included, is a quoted
     * string, with an about credits text that has embedded newlines. All but Sky add a portrait
     * block with a pivot and an undisclosed size of zero height, and only Town and Americana add
     * hudConflictLevel. In most entries the pivot x is half the width, such as 480 of 960, while
     * Village uses 420 of 960. Sky is the largest at 1280 square, with a horizon level of 1060.
     */
    public static final LandscapeDescriptor[] landscapes = {
            new LandscapeDescriptor(VillageLandscape.class,
                    "{name:\"Village\", type:\"plugin\", id:\"com.yowindow.village\",\n"
                            + "   width:\"960\", height:\"960\", horizonLevel:\"785\",\n"
                            + "\tportrait:{\n"
                            + "\t\tpivot:{\n"
                            + "\t\t\tx:\"420\",\n"
                            + "\t\t\ty:\"960\"\n"
                            + "\t\t},\n"
                            + "\t\tundisclosedSize: {\n"
                            + "\t\t\twidth:\"540\",\n"
                            + "\t\t\theight:\"0\"\n"
                            + "\t\t}\n"
                            + "\t},\n"
                            + "about:\"(C) Acme Studio\nArt: John Smith\nProgramming: Peter Brown\"\n"
                            + "}"),
            new LandscapeDescriptor(TownLandscape.class,
                    "{name: \"Town\", type: \"plugin\", id: \"com.yowindow.town\",\n"
                            + "   width: \"1200\", height: \"1200\", horizonLevel: \"852\",\n"
                            + "   hudConflictLevel : \"731\",\n"
                            + "   about: \"(C) Acme Studio\nArt: Anna White, John Smith, Mark Green\nProgramming: Peter Brown\",\n"
                            + "\tportrait:{\n"
                            + "\t\tpivot:{\n"
                            + "\t\t\tx:\"600\",\n"
                            + "\t\t\ty:\"1200\"\n"
                            + "\t\t},\n"
                            + "\t\tundisclosedSize: {\n"
                            + "\t\t\twidth:\"800\",\n"
                            + "\t\t\theight:\"0\"\n"
                            + "\t\t}\n"
                            + "\t}\n"
                            + "}"),
            new LandscapeDescriptor(AmericanaLandscape.class,
                    "{name: \"Americana\", type: \"plugin\", id: \"com.yowindow.americana\",\n"
                            + "   width: \"1200\", height: \"1200\", horizonLevel: \"815\",\n"
                            + "   hudConflictLevel : \"731\",\n"
                            + "   about: \"(C) Acme Studio\nArt: Art: Laura Black, Eric M. Gray\nProgramming: Peter Brown\",\n"
                            + "\tportrait:{\n"
                            + "\t\tpivot:{\n"
                            + "\t\t\tx:\"600\",\n"
                            + "\t\t\ty:\"1200\"\n"
                            + "\t\t},\n"
                            + "\t\tundisclosedSize: {\n"
                            + "\t\t\twidth:\"800\",\n"
                            + "\t\t\theight:\"0\"\n"
                            + "\t\t}\n"
                            + "\t}\n"
                            + "}"),
            new LandscapeDescriptor(ValleyLandscape.class,
                    "{name: \"Valley\", type: \"plugin\", id: \"com.yowindow.valley\",\n"
                            + "   width: \"960\", height: \"960\", horizonLevel: \"750\",\n"
                            + "   about: \"(C) Acme Studio\nArt: John Smith, Sam Taylor\nProgramming: Peter Brown\",\n"
                            + "\tportrait:{\n"
                            + "\t\tpivot:{\n"
                            + "\t\t\tx:\"480\",\n"
                            + "\t\t\ty:\"960\"\n"
                            + "\t\t},\n"
                            + "\t\tundisclosedSize: {\n"
                            + "\t\t\twidth:\"640\",\n"
                            + "\t\t\theight:\"0\"\n"
                            + "\t\t}\n"
                            + "\t}\n"
                            + "}"),
            new LandscapeDescriptor(MediterraneanLandscape.class,
                    "{name: \"Seaside\", type: \"plugin\", id: \"com.yowindow.seaside\",\n"
                            + "    width: \"960\", height: \"960\", horizonLevel: \"715\",\n"
                            + "    about: \"(C) Acme Studio\nArt: Sam Taylor, John Smith\nProgramming: Peter Brown\",\n"
                            + "\tportrait:{\n"
                            + "\t\tpivot:{\n"
                            + "\t\t\tx:\"480\",\n"
                            + "\t\t\ty:\"960\"\n"
                            + "\t\t},\n"
                            + "\t\tundisclosedSize: {\n"
                            + "\t\t\twidth:\"640\",\n"
                            + "\t\t\theight:\"0\"\n"
                            + "\t\t}\n"
                            + "\t}\n"
                            + "}"),
            new LandscapeDescriptor(AirportLandscape.class,
                    "{name: \"Airport\", type: \"plugin\", id: \"com.yowindow.airport\",\n"
                            + "   width: \"960\", height: \"960\", horizonLevel: \"806\",\n"
                            + "   about: \"(C) Acme Studio\nArt: Anna White, John Smith\nProgramming: Peter Brown\",\n"
                            + "\tportrait:{\n"
                            + "\t\tpivot:{\n"
                            + "\t\t\tx:\"480\",\n"
                            + "\t\t\ty:\"960\"\n"
                            + "\t\t},\n"
                            + "\t\tundisclosedSize: {\n"
                            + "\t\t\twidth:\"640\",\n"
                            + "\t\t\theight:\"0\"\n"
                            + "\t\t}\n"
                            + "\t}\n"
                            + "}"),
            new LandscapeDescriptor(PagodaLandscape.class,
                    "{name: \"Pagoda\", type: \"plugin\", id: \"com.yowindow.oriental\",\n"
                            + "   width: \"960\", height: \"960\", horizonLevel: \"795\",\n"
                            + "   about: \"(C) Acme Studio\nArt: Anna White, John Smith\nProgramming: Peter Brown\",\n"
                            + "\tportrait:{\n"
                            + "\t\tpivot:{\n"
                            + "\t\t\tx:\"480\",\n"
                            + "\t\t\ty:\"960\"\n"
                            + "\t\t},\n"
                            + "\t\tundisclosedSize: {\n"
                            + "\t\t\twidth:\"640\",\n"
                            + "\t\t\theight:\"0\"\n"
                            + "\t\t}\n"
                            + "\t}\n"
                            + "}"),
            new LandscapeDescriptor(SkyLandscape.class,
                    "{name: \"Sky\", type: \"plugin\", id: \"com.yowindow.sky\",\n"
                            + "   width: \"1280\", height: \"1280\", horizonLevel: \"1060\",\n"
                            + "   about: \"(C) Acme Studio\nArt: John Smith\nProgramming: Peter Brown\"\n"
                            + "}")
    };

    /**
     * Builds the info in four steps: parse the JSON, read it into a manifest, create the info from
     * the id and the shared task runner, then set the manifest, class and local path. It returns
     * null only when parsing fails. The prefix is used as given, with a slash added after it.
     */
    public static LandscapeInfo createLandscapeInfo(String prefix, LandscapeDescriptor d) {
        JSONObject json;
        try {
            json = new JSONObject(d.json);
        }
        catch (JSONException e) {
            // The parse error is logged at severe level with its stack trace instead of being
            // thrown, so callers get null here.
            DebugLog.logSevere(Utils.stackTraceToString(e));
            return null;
        }

        LandscapeManifest manifest = new LandscapeManifest();
        manifest.readJson(json);
        // The id comes straight from the parsed JSON, not from the manifest, with null as the
        // default when the key is missing.
        String id = JsonUtil.getString(json, "id", (String) null);
        LandscapeInfo landscapeInfo = new LandscapeInfo(id, SystemContext.getInstance().taskRunner);
        landscapeInfo.setManifest(manifest);
        landscapeInfo.setLandscapeClass(d.landscapeClass);
        // 13 is the length of the "com.yowindow." prefix
        String landscapeId = id.indexOf("com.yowindow.") != -1 ? id.substring(13) : id;
        // For the Airport entry the id's tail is airport, so a prefix p gives the local path
        // p/airport; an id without the native prefix is kept whole.
        String landscapePath = prefix + "/" + landscapeId;
        landscapeInfo.setLocalPath(landscapePath);
        return landscapeInfo;
    }

    /**
     * The same eight ids as the descriptors, in a different order; Pagoda's id ends in oriental
     * rather than in its name.
     */
    public static String[] nativeIds = { "com.yowindow.village", "com.yowindow.town", "com.yowindow.valley", "com.yowindow.airport",
            "com.yowindow.sky", "com.yowindow.seaside", "com.yowindow.americana", "com.yowindow.oriental" };

    /**
     * True only when the id starts with the native prefix; null gives false instead of an
     * exception.
     */
    public static boolean isNativeId(String id) {
        if (id == null) return false;
        return id.indexOf("com.yowindow.") == 0;
    }

    /**
     * Strips the 13-character native prefix, so the Valley id gives valley, and throws a
     * RuntimeException when the prefix is absent.
     */
    public static String toLandscapeId(String nativeId) {
        if (nativeId.indexOf("com.yowindow.") == -1) throw new RuntimeException("fullId must start with native landscape prefix");
        return nativeId.substring(13);
    }

    /**
     * Plain holder pairing a landscape class with its manifest JSON text; createLandscapeInfo
     * parses the text again on each call.
     */
    public static class LandscapeDescriptor {
        public Class landscapeClass;
        public String json;

        public LandscapeDescriptor(Class c, String source) {
            landscapeClass = c;
            json = source;
        }
    }
}
