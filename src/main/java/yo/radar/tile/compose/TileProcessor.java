/*
 * Builds map tiles for one zoom level out of tiles from another zoom level. subdivide and
 * getAncestor convert tile coordinates between zoom levels by powers of two. generateTile enlarges
 * one sub-square of a coarser tile, and stitch shrinks a block of finer tiles into a single tile.
 * Image work decodes the encoded tile bytes into Android bitmaps, crops or draws them at
 * TileData.defaultSize, and re-encodes the result as PNG, recycling intermediate bitmaps as it
 * goes. No state is kept between calls.
 */
package yo.radar.tile.compose;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rs.lib.collect.ListUtils;
import yo.radar.tile.TileParams;

public class TileProcessor implements TileGenerator {


    /**
     * Lists every tile at zoomChild that lies inside parent; each zoom step doubles the tile count
     * per axis, so the span is 2^(zoomChild - zoom). For parent (3, 5) at zoom 4 and zoomChild 6,
     * the span is 4, giving x 12..15 and y 20..23: sixteen tiles, ordered column by column. Asking
     * for a coarser zoom throws, and the same zoom returns a copy of the parent.
     */
    public static List<TileParams> subdivide(TileParams parent, int zoomChild) {
        if (parent.getZoom() > zoomChild) {
            throw new Error("Not supported");
        } else if (parent.getZoom() == zoomChild) {
            return Collections.singletonList(new TileParams(parent));
        }
        int spanChild = 1 << (zoomChild - parent.getZoom());
        List<TileParams> children = new ArrayList<>(spanChild * spanChild);
        int startX = parent.getTileX() * spanChild;
        int endX = startX + spanChild;
        int startY = parent.getTileY() * spanChild;
        int endY = startY + spanChild;
        for (int i = startX; i < endX; i++) {
            for (int j = startY; j < endY; j++) {
                children.add(new TileParams(i, j, zoomChild, parent.getPeriod(), parent.getLayer()));
            }
        }
        return children;
    }

    @Override
    public TileData generateTile(TileParams params, TileData tileData) {
        // The source zoom comes from the tile already held in tileData; the target must be at the
        // same or a deeper zoom, and at least 1.
        int zoomOriginal = tileData.tile.getZoom();
        int zoomTarget = params.getZoom();
        if (zoomTarget < zoomOriginal || zoomTarget < 1) {
            throw new RuntimeException("Invalid target zoom level");
        }
        // Bytes that do not decode to an image make the method return null.
        Bitmap bitmap = BitmapFactory.decodeByteArray(tileData.data, 0, tileData.data.length, null);
        if (bitmap == null) {
            return null;
        }
        Bitmap resultBitmap;
        // divide is how many target tiles fit across one source tile, and each covers size source
        // pixels; divide must not exceed TileData.defaultSize, or size becomes 0 and the crop call
        // throws.
        int divide = 1 << (zoomTarget - zoomOriginal);
        int size = TileData.defaultSize / divide;
        // x minus (x / divide) * divide is x mod divide for non-negative x: the target's column
        // inside its source tile. For example, divide 4 and x 13 give column 1, so the offset is
        // one size. Only the target coordinates are used, so the target is assumed to lie inside
        // the source tile.
        int offsetX = (params.getTileX() - (params.getTileX() / divide) * divide) * size;
        int offsetY = (params.getTileY() - (params.getTileY() / divide) * divide) * size;

        // crop the part of the source tile covered by the target tile and scale it back to full size
        Bitmap bitmapCropped = Bitmap.createBitmap(
                bitmap,
                offsetX,
                offsetY,
                size,
                size
        );

        // Filtering is on while scaling up; the crop is no longer needed once scaled, so it is
        // recycled.
        resultBitmap = Bitmap.createScaledBitmap(bitmapCropped, TileData.defaultSize, TileData.defaultSize, true);
        bitmapCropped.recycle();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TileData result = null;
        // If PNG encoding fails the result stays null; the scaled bitmap is recycled either way.
        if (resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
            result = new TileData(params, stream.toByteArray());
        }
        resultBitmap.recycle();

        return result;
    }

    @Override
    public TileParams getAncestor(TileParams parent, int zoomParent) {
        // Integer division by 2^(zoom difference) gives the containing tile: x 13 at zoom 6 asked
        // for zoom 4 gives 13 / 4 = 3.
        int divide = 1 << (parent.getZoom() - zoomParent);
        int parentX = parent.getTileX() / divide;
        int parentY = parent.getTileY() / divide;
        return new TileParams(parentX, parentY, zoomParent, parent.getPeriod(), parent.getLayer());
    }

    /**
     * Draws the tiles into one defaultSize square, each shrunk by 1/split and placed by its offset
     * from the smallest x and y. With four tiles, split is 2: the tile one column right is
     * translated by defaultSize and then scaled by 0.5, landing at defaultSize/2. Returns the PNG
     * bytes, or null if encoding fails.
     */
    public static byte[] stitch(final List<TileData> tiles) {
        int split = tiles.size() / 2;
        Bitmap mergedBitmap = Bitmap.createBitmap(TileData.defaultSize, TileData.defaultSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mergedBitmap);
        // The smallest x and the smallest y are found separately, so together they give the
        // block's top-left corner even if no single tile sits there.
        TileData xMinTile = ListUtils.minBy(tiles, new ListUtils.Scorer<TileData>() {
            @Override
            protected int score() {
                TileData tile = this.value;
                return tile.tile.getTileX();
            }
        });
        TileData yMinTile = ListUtils.minBy(tiles, new ListUtils.Scorer<TileData>() {
            @Override
            protected int score() {
                TileData tile = this.value;
                return tile.tile.getTileY();
            }
        });
        int indexX = xMinTile.tile.getTileX();
        int indexY = yMinTile.tile.getTileY();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // These options make decoding write into one shared ARGB_8888 bitmap of tile size at full
        // resolution; when the decoder returns a different bitmap instead, the loop recycles that
        // one.
        options.inBitmap = Bitmap.createBitmap(TileData.defaultSize, TileData.defaultSize, Bitmap.Config.ARGB_8888);
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;


        Paint paint = new Paint();

        Matrix matrix = new Matrix();
        float scale = 1f / (float) split;
        int offsetSize = Math.round((float) TileData.defaultSize / (float) split);
        Bitmap bitmap;
        for (int i = 0; i < tiles.size(); i++) {
            TileData tile = tiles.get(i);
            int partX = tile.tile.getTileX();
            int partY = tile.tile.getTileY();
            bitmap = BitmapFactory.decodeByteArray(
                    tile.data,
                    0,
                    tile.data.length,
                    options
            );
            matrix.reset();
            // Translating first and then post-scaling shrinks the offset along with the image, so
            // positions end up in steps of defaultSize/split.
            matrix.setTranslate((partX - indexX) * TileData.defaultSize, (partY - indexY) * TileData.defaultSize);
            matrix.postScale(scale, scale);
            canvas.drawBitmap(bitmap, matrix, paint);
            if (bitmap != options.inBitmap) {
                bitmap.recycle();
            }
        }
        // The shared decode target is released only after every tile is drawn.
        options.inBitmap.recycle();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] data = null;
        if (mergedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
            data = stream.toByteArray();
        }
        mergedBitmap.recycle();
        return data;
    }
}
