package life.furrer.l9

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Rect
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's wallpaper service for a test: Robolectric 4.18.1's own wallpaper shadow can't load
 * on SDK 35 (it names android.app.wallpaper.WallpaperDescription, an API 36 class).
 */
@Implements(WallpaperManager::class)
class WallpaperShadow {
    companion object {
        val bitmaps = mutableMapOf<Int, Bitmap>()
    }

    @Implementation
    protected fun setBitmap(bitmap: Bitmap, visibleCropHint: Rect?, allowBackup: Boolean, which: Int): Int {
        for (flag in listOf(WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK)) {
            if (which and flag != 0) bitmaps[flag] = bitmap.copy(bitmap.config!!, false)
        }
        return 1
    }
}
