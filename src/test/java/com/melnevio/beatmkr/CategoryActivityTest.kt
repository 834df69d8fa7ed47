/*
 * Drives each of the four category screens under Robolectric and checks their sound tiles, mix
 * playback, microphone recording, permission request and ad loading. The parameterized runner
 * makes one instance per row of screens(), so every test runs against one screen class paired with
 * the raw mix resource it should play. setUp installs a MediaPlayer create listener that appends
 * each player the screen makes to players in creation order, and the tests index that list.
 * Private fields of the screen are read by reflection through field(), so the names passed to it
 * must match the activity's declared field names.
 */
package com.melnevio.beatmkr

import android.Manifest
import android.app.Activity
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Environment
import android.view.View
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.melnevio.beatmkr.CategoryFour.CategoryFourActivity
import com.melnevio.beatmkr.CategoryOne.CategoryOneActivity
import com.melnevio.beatmkr.CategoryThree.CategoryThreeActivity
import com.melnevio.beatmkr.CategoryTwo.CategoryTwoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast

/** The four category screens are separate code with the same jobs; each runs every test. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class CategoryActivityTest(private val screen: Class<out Activity>, private val mix: Int) {
    /**
     * Each row supplies the constructor arguments, screen class first and mix resource second;
     * name = "{0}" labels each run with the screen class.
     */
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun screens() = listOf(
            arrayOf(CategoryOneActivity::class.java, R.raw.mix),
            arrayOf(CategoryTwoActivity::class.java, R.raw.trapmix),
            arrayOf(CategoryThreeActivity::class.java, R.raw.electropopmix),
            arrayOf(CategoryFourActivity::class.java, R.raw.edmmix)
        )
    }

    /**
     * Filled only by the create listener from setUp; each test gets a new instance and so a new
     * list, which makes index 0 the first player that test's screen created.
     */
    private val players = mutableListOf<MediaPlayer>()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Every data source is reported as 100 ms long with no preparation delay, so shadow
        // players can be prepared and started without real audio.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    /**
     * Permissions are granted before setup() because the screen is created, started and resumed
     * inside it; with no arguments nothing is granted. The built activity is stored in activity
     * for the other helpers.
     */
    private fun open(vararg granted: String): ActivityController<out Activity> {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        return Robolectric.buildActivity(screen).setup().also { activity = it.get() }
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun enabled(id: Int) = activity.findViewById<View>(id).isEnabled

    /**
     * getDeclaredField looks only at fields declared on the screen class itself, not its
     * superclasses, and a wrong T fails only where the caller uses the value.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String) = screen.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T

    /**
     * Reads the field again on every call, so after a second recording it returns the shadow of
     * the newest recorder.
     */
    private fun recorder() = shadowOf(field<MediaRecorder>("mediaRecorder"))

    @Test
    fun `each tile plays its own sound`() {
        open()
        val tiles = listOf(R.id.buttonOne, R.id.buttonTwo, R.id.buttonThree, R.id.buttonFour, R.id.buttonFive,
            R.id.buttonSix, R.id.buttonSeven, R.id.buttonEight, R.id.buttonNine)
        tiles.forEach(::click)

        assertEquals(
            listOf(R.raw.bassone, R.raw.scratchrap, R.raw.bassthree, R.raw.crashone, R.raw.scratch,
                R.raw.highhatone, R.raw.highhattwo, R.raw.highhatthree, R.raw.snarethree),
            players.map { shadowOf(it).sourceResId }
        )
        // All nine players must still be playing at the end, so tapping one tile does not stop the
        // sound of another.
        assertTrue(players.all { it.isPlaying })
    }

    @Test
    fun `a tile tapped again releases its last player`() {
        open()
        click(R.id.buttonNine)
        click(R.id.buttonNine)

        // The player from the first tap has reached END, the released state, while the player from
        // the repeat tap is the one playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
        assertTrue(players[1].isPlaying)
    }

    @Test
    fun `play and stop run the screen's mix and swap the buttons`() {
        open()
        assertTrue(enabled(R.id.playButton))
        assertFalse(enabled(R.id.stopButton))

        click(R.id.playButton)
        // single() also checks that pressing play created exactly one player.
        val player = players.single()
        assertEquals(mix, shadowOf(player).sourceResId)
        assertTrue(player.isPlaying)
        assertFalse(enabled(R.id.playButton))
        assertTrue(enabled(R.id.stopButton))

        click(R.id.stopButton)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertTrue(enabled(R.id.playButton))
        assertFalse(enabled(R.id.stopButton))
    }

    @Test
    fun `the recorder records the microphone under external storage and stops`() {
        open(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Stopping before any start only shows this toast; it runs first so that the later toast
        // checks see newer text.
        click(R.id.stopRecordingButton)
        assertEquals("You are not recording right now!", ShadowToast.getTextOfLatestToast())

        click(R.id.startRecordingButton)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().state)
        assertEquals(MediaRecorder.AudioSource.MIC, recorder().audioSource)
        // The trailing slash means the output must be a path inside the external storage
        // directory, not merely one sharing its name as a prefix.
        assertTrue(recorder().outputPath.startsWith(Environment.getExternalStorageDirectory().absolutePath + "/"))
        assertEquals("Recording started!", ShadowToast.getTextOfLatestToast())
        assertFalse(enabled(R.id.startRecordingButton))

        click(R.id.stopRecordingButton)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder().state)
        assertTrue(enabled(R.id.startRecordingButton))
    }

    @Test
    fun `a second recording gets a new recorder and file, and closing the screen ends it`() {
        val screenController = open(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(R.id.startRecordingButton)
        val first = field<MediaRecorder>("mediaRecorder")
        click(R.id.stopRecordingButton)
        // The 2 ms pause separates the two starts in time; the assertion below requires the second
        // output path to differ from the first.
        Thread.sleep(2)
        click(R.id.startRecordingButton)

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).state)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().state)
        assertNotEquals(shadowOf(first).outputPath, recorder().outputPath)

        // Pausing, stopping and destroying the screen must leave the current recorder released.
        screenController.pause().stop().destroy()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder().state)
    }

    @Test
    fun `with one permission missing a tap asks for them and records nothing`() {
        open(Manifest.permission.RECORD_AUDIO)
        click(R.id.startRecordingButton)

        // Holding only RECORD_AUDIO, one tap requests all three permissions in this order,
        // including the one already granted.
        assertEquals(
            listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        // No recorder was assigned and no toast was shown, so a tap without every permission never
        // starts recording.
        assertNull(field<MediaRecorder?>("mediaRecorder"))
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `playBtnClick pauses tile one and starts it again`() {
        open()
        click(R.id.buttonOne)
        val tileOne = players.single()
        // Looked up as a public method that takes a View and called directly, so the test does not
        // depend on which view is wired to it.
        val playBtnClick = screen.getMethod("playBtnClick", View::class.java)

        // The first call pauses tile one's player and the second makes that same player play
        // again.
        playBtnClick.invoke(activity, activity.findViewById(R.id.buttonOne))
        assertFalse(tileOne.isPlaying)
        playBtnClick.invoke(activity, activity.findViewById(R.id.buttonOne))
        assertTrue(tileOne.isPlaying)
    }

    @Test
    fun `the banner and the interstitial start loading`() {
        open()
        // Both ad objects come from private fields; isLoading being true shows that a load was
        // requested during setup.
        assertTrue(field<AdView>("mAdView").isLoading)
        assertTrue(field<InterstitialAd>("mInterstitialAd").isLoading)
    }
}
