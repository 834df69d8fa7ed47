/*
 * Plays short sounds from nine tile buttons, plays and stops a longer mix, records the microphone
 * to an AAC file in an MPEG-4 container on external storage, and shows a banner ad and an
 * interstitial ad. onCreate wires the tiles and the mix buttons through createTilesAndButtons,
 * then the record buttons, then the ads. The state flag is shared by startRecording, stopRecording
 * and onDestroy, and it is true only between a successful start and the next stop. After the mix
 * or a recording is stopped, the interstitial is shown if it has finished loading.
 */
package com.melnevio.beatmkr.CategoryThree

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
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melnevio.beatmkr.R
import java.io.File
import java.io.IOException

class CategoryThreeActivity : AppCompatActivity() {

    /**
     * Requested once in onCreate; loadAds shows it only after that request has finished loading.
     */
    private lateinit var mInterstitialAd : InterstitialAd
    lateinit var mAdView : AdView

    /**
     * Assigned only by the play tap, so it stays uninitialized until the mix is first played.
     */
    private lateinit var playButtonAudio: MediaPlayer
    /**
     * Each tile field holds the latest MediaPlayer made by its button, and that player is released
     * before it is replaced.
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
     * Absolute path of the latest recording, set by startRecording.
     */
    private var output: String? = null
    private var mediaRecorder: MediaRecorder? = null
    private var recordingStopped: Boolean = false
    /**
     * Set only after start() succeeds, so a failed setup leaves it false, and stopRecording then
     * just shows a toast.
     */
    private var state : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.category_three)

        createTilesAndButtons()

        val stopButton : FloatingActionButton = findViewById(R.id.stopButton)
        // The stop handler calls playButtonAudio.stop(), which throws if the lateinit player was
        // never assigned, so stop stays disabled until the first play tap.
        stopButton.isEnabled = false

        val startRecordingButton : FloatingActionButton = findViewById(R.id.startRecordingButton)
        startRecordingButton.setOnClickListener {
            // Both the microphone permission and storage write access are needed, because the file
            // is written to the external storage root.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                val permissions : Array<String> = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                // This branch only asks for permission and does not start recording, so the user
                // taps again once access is granted.
                ActivityCompat.requestPermissions(this, permissions, 0)
            } else {
                startRecording()
                val recordingButton : FloatingActionButton = findViewById(R.id.startRecordingButton)
                // Disables the button only when the start succeeded: state true gives false, while
                // a failed start leaves state false and keeps the button usable for a retry.
                recordingButton.isEnabled = !state
            }
        }

        val stopRecordingButton : FloatingActionButton = findViewById(R.id.stopRecordingButton)
        stopRecordingButton.setOnClickListener {
            // If nothing is recording, stopRecording just shows a toast, but the ad check and the
            // re-enabling below still run.
            stopRecording()
            loadAds()
            val startRecordingButton : FloatingActionButton = findViewById(R.id.startRecordingButton)
            startRecordingButton.isEnabled = true
        }

        MobileAds.initialize(this, getString(R.string.AdMobAppId))

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.AdMobAppInterstitialId)
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        MobileAds.initialize(this, OnInitializationCompleteListener {  })

        mAdView = findViewById(R.id.adView)
        mAdView.loadAd(AdRequest.Builder().build())
    }

    /**
     * A recording still running when the screen closes is ended, which saves it and frees the
     * microphone.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (state) stopRecording()
    }

    private fun loadAds () {
        // isLoaded is false until the request from onCreate completes, so a stop before then shows
        // no ad.
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        }
    }

    private fun startRecording() {
        try {
            val filePath : File = Environment.getExternalStorageDirectory()
            // The file name is the current epoch milliseconds, for example "<storage
            // root>/1700000000000.m4a". Each recording therefore gets its own path.
            output = filePath.absolutePath + "/" + System.currentTimeMillis() + ".m4a"
            // A new recorder for each recording, since stopRecording released the last one; the
            // microphone is set up only here, after the permission check.
            mediaRecorder = MediaRecorder()

            // MediaRecorder needs this order: source, then format, then encoder and file, then
            // prepare, then start. Calls out of order throw IllegalStateException, which is caught
            // below.
            mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder?.setOutputFile(output)
            mediaRecorder?.prepare()
            mediaRecorder?.start()
            // Set after start() so that the flag means a recorder is actually running.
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
        if (state) {
            try {
                mediaRecorder?.stop()
            } catch (e: RuntimeException) {
                // stop() throws when no audio has been captured yet; the file then holds nothing.
                e.printStackTrace()
                Toast.makeText(this, "Recording failed!", Toast.LENGTH_SHORT).show()
            }
            // Released even when stop() threw, so the microphone is freed either way. The field
            // still points at the released recorder until the next start replaces it.
            mediaRecorder?.release()
            // Cleared so that onDestroy and a second stop tap do not stop the released recorder
            // again.
            state = false
        } else {
            Toast.makeText(this, "You are not recording right now!", Toast.LENGTH_SHORT).show()
        }
    }

    fun createTilesAndButtons()
    {
        val buttonOne : Button = findViewById(R.id.buttonOne)
        buttonOne.setOnClickListener {
            // Each tap releases the last MediaPlayer and creates a new one, so a quick second tap
            // restarts the sound. The field keeps only the most recent player.
            if (::tileOne.isInitialized) tileOne.release()
            tileOne = MediaPlayer.create(this, R.raw.bassone)
            tileOne.isLooping = false
            tileOne.start()
        }

        // Same pattern as the first tile, each tile with its own sound resource and field.
        val buttonTwo : Button = findViewById(R.id.buttonTwo)
        buttonTwo.setOnClickListener {
            if (::tileTwo.isInitialized) tileTwo.release()
            tileTwo = MediaPlayer.create(this, R.raw.scratchrap)
            tileTwo.isLooping = false
            tileTwo.start()
        }

        val buttonThree : Button = findViewById(R.id.buttonThree)
        buttonThree.setOnClickListener {
            if (::tileThree.isInitialized) tileThree.release()
            tileThree = MediaPlayer.create(this, R.raw.bassthree)
            tileThree.isLooping = false
            tileThree.start()
        }

        val buttonFour : Button = findViewById(R.id.buttonFour)
        buttonFour.setOnClickListener {
            if (::tileFour.isInitialized) tileFour.release()
            tileFour = MediaPlayer.create(this, R.raw.crashone)
            tileFour.isLooping = false
            tileFour.start()
        }

        val buttonFive : Button = findViewById(R.id.buttonFive)
        buttonFive.setOnClickListener {
            if (::tileFive.isInitialized) tileFive.release()
            tileFive = MediaPlayer.create(this, R.raw.scratch)
            tileFive.isLooping = false
            tileFive.start()
        }

        val buttonSix : Button = findViewById(R.id.buttonSix)
        buttonSix.setOnClickListener {
            if (::tileSix.isInitialized) tileSix.release()
            tileSix = MediaPlayer.create(this, R.raw.highhatone)
            tileSix.isLooping = false
            tileSix.start()
        }

        val buttonSeven : Button = findViewById(R.id.buttonSeven)
        buttonSeven.setOnClickListener {
            if (::tileSeven.isInitialized) tileSeven.release()
            tileSeven = MediaPlayer.create(this, R.raw.highhattwo)
            tileSeven.isLooping = false
            tileSeven.start()
        }

        val buttonEight : Button = findViewById(R.id.buttonEight)
        buttonEight.setOnClickListener {
            if (::tileEight.isInitialized) tileEight.release()
            tileEight = MediaPlayer.create(this, R.raw.highhatthree)
            tileEight.isLooping = false
            tileEight.start()
        }

        val buttonNine : Button = findViewById(R.id.buttonNine)
        buttonNine.setOnClickListener {
            if (::tileNine.isInitialized) tileNine.release()
            tileNine = MediaPlayer.create(this, R.raw.snarethree)
            tileNine.isLooping = false
            tileNine.start()
        }

        val playButton : FloatingActionButton = findViewById(R.id.playButton)
        playButton.setOnClickListener {
            // A new player is created on every play tap, and the stop tap releases it. Play is
            // disabled right after, so only one mix plays at a time from this button.
            playButtonAudio = MediaPlayer.create(this, R.raw.electropopmix)
            playButtonAudio.isLooping = false
            playButtonAudio.start()
            val playButton : FloatingActionButton = findViewById(R.id.playButton)
            // Disabling play keeps a second tap from overwriting playButtonAudio while the first
            // player is still running and unreleased.
            playButton.isEnabled = false
            val stopButton : FloatingActionButton = findViewById(R.id.stopButton)
            stopButton.isEnabled = true
        }

        val stopButton : FloatingActionButton = findViewById(R.id.stopButton)
        stopButton.setOnClickListener {
            // The play tap assigns a fresh player each time, so this released one is never started
            // again.
            playButtonAudio.stop()
            playButtonAudio.release()
            loadAds()
            // Re-enables play and disables stop, returning to the button state set up in onCreate.
            val playButton : FloatingActionButton = findViewById(R.id.playButton)
            playButton.isEnabled = true
            val stopButton : FloatingActionButton = findViewById(R.id.stopButton)
            stopButton.isEnabled = false
        }
    }

    /**
     * Toggles the player held in tileOne, pausing it while it plays and starting it otherwise. It
     * acts on whichever player the first tile created last. If that sound has already finished,
     * start() plays it again from the beginning.
     */
    fun playBtnClick(v: View) {
        if (tileOne.isPlaying) {
            tileOne.pause()
        } else {
            tileOne.start()
        }
    }
}
