/*
 * A drum-pad screen where nine buttons each play one bundled sound clip. A play/stop pair runs a
 * longer bundled track, and a second pair records the microphone to an .m4a file on external
 * storage. onCreate wires the tiles and the track buttons through createTilesAndButtons, wires the
 * recording buttons itself, then loads a banner ad and an interstitial ad. The state flag is set
 * by startRecording only after the recorder starts, and stopRecording and onDestroy read it, so
 * stop and release run only on a started recorder. Stopping the track or a recording shows the
 * interstitial if it has finished loading.
 */
package com.melnevio.beatmkr.CategoryTwo

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melnevio.beatmkr.R

import java.io.IOException

class CategoryTwoActivity : AppCompatActivity() {

    /**
     * Null until the first recording. Each startRecording builds a new recorder and stopRecording
     * releases it, so between a stop and the next start this points to a released recorder.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Path of the current or latest recording, assigned in startRecording before the recorder is
     * built.
     */
    private lateinit var output: String
    /**
     * True only from a successful start() until the next stopRecording. It decides whether
     * stopRecording stops anything and whether the start button stays enabled.
     */
    private var state: Boolean = false
    private var recordingStopped: Boolean = false

    /**
     * Each tile's player is first assigned on that tile's first tap. The isInitialized checks in
     * createTilesAndButtons keep release from touching a field that was never set.
     */
    private lateinit var tileOne: MediaPlayer
    private lateinit var tileTwo: MediaPlayer
    private lateinit var tileThree: MediaPlayer
    private lateinit var tileFour: MediaPlayer
    private lateinit var tileFive: MediaPlayer
    private lateinit var tileSix: MediaPlayer
    private lateinit var tileSeven: MediaPlayer
    private lateinit var tileEight: MediaPlayer
    private lateinit var tileNine: MediaPlayer

    /**
     * A new player is built on each play tap and released by the stop tap. The two buttons toggle
     * so only one of them is enabled at a time.
     */
    private lateinit var playButtonAudio: MediaPlayer


    lateinit var mAdView : AdView

    /**
     * Loaded once in onCreate and shown by loadAds only when loading has completed.
     */
    private lateinit var mInterstitialAd: InterstitialAd


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.category_two)

        // The track's stop button is disabled right after wiring, so the first stop tap can only
        // come after a play tap has created playButtonAudio.
        createTilesAndButtons()

        val stop = findViewById<FloatingActionButton>(R.id.stopButton)
        stop.isEnabled = false



        findViewById<FloatingActionButton>(R.id.startRecordingButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Recording needs both microphone and storage-write permission. If either is
                // missing, the permissions are requested with request code 0 and this tap records
                // nothing, so recording begins on a later tap once both are granted.
                if (ContextCompat.checkSelfPermission(this@CategoryTwoActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this@CategoryTwoActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    val permissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

                    ActivityCompat.requestPermissions(this@CategoryTwoActivity, permissions, 0)
                } else {
                    startRecording()
                    // If startRecording failed, state is still false, so the start button stays
                    // enabled for another try.
                    val strt = findViewById<FloatingActionButton>(R.id.startRecordingButton)
                    // Disabled once recording starts. Only the stop-recording button enables it
                    // again.
                    strt.isEnabled = !state
                }
            }

        })

        findViewById<FloatingActionButton>(R.id.stopRecordingButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // stopRecording() also releases the recorder, so the next start sets up a new one.
                stopRecording()
                // The interstitial is offered after every tap here, whether or not a recording was
                // running.
                loadAds()

                val strt = findViewById<FloatingActionButton>(R.id.startRecordingButton)
                // Re-enabled unconditionally, including the case where stopRecording only showed
                // the not-recording message.
                strt.isEnabled = true
            }
        })


        //ADS


        MobileAds.initialize(this, getString(R.string.AdMobAppId))



        // The interstitial is created and loaded right away so it has time to finish loading
        // before the first stop tap calls loadAds.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.AdMobAppInterstitialId)
        mInterstitialAd.loadAd(AdRequest.Builder().build())


        MobileAds.initialize(this, object : OnInitializationCompleteListener {
            override fun onInitializationComplete(p0: InitializationStatus) {

            }
        })


        // The banner in the layout gets its own request and loads independently of the
        // interstitial.
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)


    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving while recording ends the recording, which saves the file and frees the microphone.
        if (state) stopRecording()
    }


    /**
     * Only shows an ad and never requests one. If the interstitial hasn't finished loading, the
     * call does nothing and the tap goes on as normal.
     */
    private fun loadAds() {

        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        }
    }


    private fun startRecording() {
        try {
            val path = Environment.getExternalStorageDirectory().absolutePath
            // The file name is the current epoch milliseconds, e.g. "<storage
            // root>/1234567890123.m4a". Each recording gets a new name.
            output = path + "/" + System.currentTimeMillis() + ".m4a"

            // Set up for each recording, since the last one was released, and only once the
            // permissions are granted. MediaRecorder needs this order: source, then output format,
            // then encoder and output file. The encoder call must follow the format call.
            mediaRecorder = MediaRecorder()
            mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder?.setOutputFile(output)
            mediaRecorder?.prepare()
            mediaRecorder?.start()
            // Set only after prepare() and start() both return. If either throws, the catch blocks
            // run with state still false, so stopRecording and onDestroy won't try to stop a
            // recorder that never started.
            state = true
            Toast.makeText(this, "Recording started!", Toast.LENGTH_SHORT).show()

        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Toast.makeText(this, "Recording failed!", Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(this, "Recording failed!", Toast.LENGTH_SHORT).show()
        }

    }


    private fun stopRecording() {

        // Without this check, a stop tap with no recording would call stop() on a released or
        // never-started recorder.
        if (state) {
            try {
                mediaRecorder?.stop()
            } catch (e: RuntimeException) {
                // stop() throws when no audio has been captured yet; the file then holds nothing.
                e.printStackTrace()
                Toast.makeText(this, "Recording failed!", Toast.LENGTH_SHORT).show()
            }
            // Runs even when stop() threw, so the microphone is freed and state cleared either
            // way.
            mediaRecorder?.release()
            state = false

        } else {

            // Only informs the user. The recorder and state are left as they are.
            Toast.makeText(this, "You are not recording right now!", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Each tap releases the tile's last MediaPlayer and creates a fresh one, so a quick second tap
     * restarts the sound instead of piling up players.
     */
    fun createTilesAndButtons() {

        findViewById<Button>(R.id.buttonOne).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // On the first tap there is no earlier player, so release is skipped.
                if (::tileOne.isInitialized) tileOne.release()
                // The same four steps repeat for all nine tiles, and only the field and the raw
                // resource differ. A new player is created from the bundled clip, set to play
                // once, and started at once.
                tileOne = MediaPlayer.create(this@CategoryTwoActivity, R.raw.bassone)
                tileOne.isLooping = false
                tileOne.start()
            }
        })

        findViewById<Button>(R.id.buttonTwo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (::tileTwo.isInitialized) tileTwo.release()
                tileTwo = MediaPlayer.create(this@CategoryTwoActivity, R.raw.scratchrap)
                tileTwo.isLooping = false
                tileTwo.start()
            }
        })

        findViewById<Button>(R.id.buttonThree).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (::tileThree.isInitialized) tileThree.release()
                tileThree = MediaPlayer.create(this@CategoryTwoActivity, R.raw.bassthree)
                tileThree.isLooping = false
                tileThree.start()
            }
        })

        findViewById<Button>(R.id.buttonFour).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (::tileFour.isInitialized) tileFour.release()
                tileFour = MediaPlayer.create(this@CategoryTwoActivity, R.raw.crashone)
                tileFour.isLooping = false
                tileFour.start()
            }
        })

        findViewById<Button>(R.id.buttonFive).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (::tileFive.isInitialized) tileFive.release()
                tileFive = MediaPlayer.create(this@CategoryTwoActivity, R.raw.scratch)
                tileFive.isLooping = false
                tileFive.start()
            }
        })

        findViewById<Button>(R.id.buttonSix).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (::tileSix.isInitialized) tileSix.release()
                tileSix = MediaPlayer.create(this@CategoryTwoActivity, R.raw.highhatone)
                tileSix.isLooping = false
                tileSix.start()
            }
        })

        findViewById<Button>(R.id.buttonSeven).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (::tileSeven.isInitialized) tileSeven.release()
                tileSeven = MediaPlayer.create(this@CategoryTwoActivity, R.raw.highhattwo)
                tileSeven.isLooping = false
                tileSeven.start()
            }
        })

        findViewById<Button>(R.id.buttonEight).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (::tileEight.isInitialized) tileEight.release()
                tileEight = MediaPlayer.create(this@CategoryTwoActivity, R.raw.highhatthree)
                tileEight.isLooping = false
                tileEight.start()
            }
        })
        findViewById<Button>(R.id.buttonNine).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (::tileNine.isInitialized) tileNine.release()
                tileNine = MediaPlayer.create(this@CategoryTwoActivity, R.raw.snarethree)
                tileNine.isLooping = false
                tileNine.start()
            }
        })



        // Each tap creates a player for the full track from its beginning. Disabling play below
        // keeps a second tap from creating another player before stop releases this one.
        findViewById<FloatingActionButton>(R.id.playButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                playButtonAudio = MediaPlayer.create(this@CategoryTwoActivity, R.raw.trapmix)
                playButtonAudio.isLooping = false
                playButtonAudio.start()

                val ply = findViewById<FloatingActionButton>(R.id.playButton)
                ply.isEnabled = false

                val stop = findViewById<FloatingActionButton>(R.id.stopButton)
                stop.isEnabled = true
            }
        })

        // Enabled only after a play tap, so playButtonAudio has been assigned by the time this
        // runs.
        findViewById<FloatingActionButton>(R.id.stopButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Uses stop() rather than pause(), then frees the player. The next play tap builds
                // a new player from the start of the track.
                playButtonAudio.stop()
                playButtonAudio.release()

                // The interstitial is offered after each stop of the track, as it is after each
                // recording stop.
                loadAds()

                val ply = findViewById<FloatingActionButton>(R.id.playButton)
                ply.isEnabled = true

                val stop = findViewById<FloatingActionButton>(R.id.stopButton)
                stop.isEnabled = false
            }
        })
    }


    /**
     * Toggles tile one: if it is playing it pauses, otherwise start() resumes it. A clip that has
     * played to its end starts again from the beginning.
     */
    fun playBtnClick(v: View) {

        if (tileOne.isPlaying) {
            tileOne.pause()
        } else {
            tileOne.start()
        }
    }



}
