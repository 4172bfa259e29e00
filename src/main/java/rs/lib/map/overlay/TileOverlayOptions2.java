/*
 * Immutable settings for adding a tile overlay: the tile source, transparency and initial
 * visibility, compared by value and passed to MapView.addTileOverlay.
 */
package rs.lib.map.overlay;

import kotlin.jvm.internal.Intrinsics;

public final class TileOverlayOptions2 {
   private final TileProvider2 tileProvider;
   private final float transparency;
   private final boolean visible;

   public TileOverlayOptions2(TileProvider2 provider, float transparency, boolean visible) {
      this.tileProvider = provider;
      this.transparency = transparency;
      this.visible = visible;
   }

   public final TileProvider2 getTileProvider() {
      return this.tileProvider;
   }

   public final float getTransparency() {
      return this.transparency;
   }

   public final boolean isVisible() {
      return this.visible;
   }

   public boolean equals(Object other) {
      if(this != other) {
         if(other instanceof TileOverlayOptions2) {
            TileOverlayOptions2 that = (TileOverlayOptions2)other;
            // The provider is compared with its own equals via Intrinsics.areEqual, so two options
            // are equal only when their providers are equal or both null; transparency uses
            // Float.compare.
            if(Intrinsics.areEqual(this.tileProvider, that.tileProvider) && Float.compare(this.transparency, that.transparency) == 0 && this.visible == that.visible) {
               return true;
            }
         }

         return false;
      }

      return true;
   }

   public int hashCode() {
      TileProvider2 provider = this.tileProvider;
      int providerHash;
      if(provider != null) {
         providerHash = provider.hashCode();
      } else {
         providerHash = 0;
      }

      int transparencyBits = Float.floatToIntBits(this.transparency);
      int visibleHash;
      if(this.visible) {
         // Maps true to 1 rather than Boolean.hashCode's 1231; only consistency with equals
         // matters.
         visibleHash = 1;
      } else {
         visibleHash = 0;
      }

      // Example: null provider, transparency 0f and visible true give (0*31 + 0)*31 + 1 = 1.
      return (providerHash * 31 + transparencyBits) * 31 + visibleHash;
   }

   public String toString() {
      return "YoTileOverlayOptions(provider=" + this.tileProvider + ", transparency=" + this.transparency + ", visible=" + this.visible + ")";
   }
}
