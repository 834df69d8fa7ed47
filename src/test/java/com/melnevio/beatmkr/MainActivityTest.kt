/*
 * Checks the launch menu under Robolectric: its looping menu music across the activity lifecycle,
 * its runtime permission request, its four category buttons and its interstitial ad. As in the
 * category tests, setUp records every MediaPlayer the activity creates, and menuMusic() picks out
 * the one whose source is R.raw.menusound. Each test builds its own activity through setup(), so
 * creation, start and resume have already run before any assertion.
 */
package com.melnevio.beatmkr

import android.Manifest
import android.media.MediaPlayer
import android.widget.Button
import com.google.android.gms.ads.InterstitialAd
import com.melnevio.beatmkr.CategoryFour.CategoryFourActivity
import com.melnevio.beatmkr.CategoryOne.CategoryOneActivity
import com.melnevio.beatmkr.CategoryThree.CategoryThreeActivity
import com.melnevio.beatmkr.CategoryTwo.CategoryTwoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun setUp() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    /**
     * single() fails if no player or more than one loaded the menu sound, so coming back to the
     * menu must reuse the existing player rather than create another.
     */
    private fun menuMusic() = players.single { shadowOf(it).sourceResId == R.raw.menusound }

    @Test
    fun `launch loops the menu music and asks for the missing permissions`() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertTrue(menuMusic().isPlaying && menuMusic().isLooping)
        // Nothing is granted in this test, so all three permissions are requested together, in
        // this order.
        assertEquals(
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
    }

    @Test
    fun `launch asks for nothing when the permissions are granted`() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // With all three already granted, no request is recorded at all.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun `each menu button opens its own category`() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screens = mapOf(
            R.id.buttonCategoryOne to CategoryOneActivity::class.java,
            R.id.buttonCategoryTwo to CategoryTwoActivity::class.java,
            R.id.buttonCategoryThree to CategoryThreeActivity::class.java,
            R.id.buttonCategoryFour to CategoryFourActivity::class.java
        )
        // nextStartedActivity removes the intent it returns, so each click's intent is checked
        // before the next click adds another.
        for ((button, screen) in screens) {
            activity.findViewById<Button>(button).performClick()
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun `menu music plays again after coming back from a category`() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<Button>(R.id.buttonCategoryTwo).performClick()
        // The category click comes first so that pause and stop happen as they would when leaving
        // for a category; after stop the music must not be playing.
        controller.pause().stop()
        assertFalse(menuMusic().isPlaying)

        // restart() then resume() runs onRestart, onStart and onResume, after which the same
        // player must be playing and looping again.
        controller.restart().resume()

        assertTrue(menuMusic().isPlaying && menuMusic().isLooping)
    }

    @Test
    fun `closing the menu releases its music`() {
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()

        // END is the shadow state of a released player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(menuMusic()).state)
    }

    @Test
    fun `the interstitial starts loading on launch`() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // Reads the private field declared on MainActivity itself by reflection.
        val interstitial = MainActivity::class.java.getDeclaredField("mInterstitialAd")
            .apply { isAccessible = true }.get(activity) as InterstitialAd
        assertTrue(interstitial.isLoading)
    }
}
