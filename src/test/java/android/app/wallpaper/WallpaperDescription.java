// Stand-in: Robolectric's ShadowWallpaperManager names this Android 16 class, which SDK 35 lacks.
package android.app.wallpaper;

/**
 * Has no members; only the class name must resolve.
 */
public class WallpaperDescription {
}
