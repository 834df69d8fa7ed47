package com.melnevio.beatmkr.CategoryOne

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
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melnevio.beatmkr.R

import java.io.IOException

/**
 * Screen with nine sound tiles, a mix player with play and stop buttons, and a microphone recorder
 * writing each recording to a new file.
 */
class CategoryOneActivity : AppCompatActivity() {
    // ad view.
    lateinit var mAdView: AdView

    // media recorder.
    private var mediaRecorder: MediaRecorder? = null

    // recording status flag.
    private var state: Boolean = false

    // recording stopped flag.
    private var recordingStopped: Boolean = false

    // output file.
    private var output: String? = null

    // adding interstitial ads.
    private lateinit var mInterstitialAd: InterstitialAd

    // media player for audio.
    private lateinit var tileOne: MediaPlayer

    private lateinit var tileTwo: MediaPlayer

    private lateinit var tileThree: MediaPlayer

    private lateinit var tileFour: MediaPlayer

    private lateinit var tileFive: MediaPlayer

    private lateinit var tileSix: MediaPlayer

    private lateinit var tileSeven: MediaPlayer

    private lateinit var tileEight: MediaPlayer

    private lateinit var tileNine: MediaPlayer

    // for play button sound.
    private lateinit var playButtonAudio: MediaPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout has to be inflated before createTilesAndButtons, because every findViewById
        // in it looks up views from this layout.
        setContentView(R.layout.category_one)
        // calling our method.
        createTilesAndButtons()

        // adding code to make button disabled.
        val stopButton = findViewById<FloatingActionButton>(R.id.stopButton)

        // disabling it below line functionality.
        stopButton.isEnabled = false

        // startRecording sets up a new recorder and file for each recording: MIC source, MPEG_4
        // container, AAC encoder.
        val startAudio = findViewById<FloatingActionButton>(R.id.startRecordingButton)
        startAudio.setOnClickListener {
            // A permission request is made when RECORD_AUDIO or WRITE_EXTERNAL_STORAGE is not
            // granted; only with both granted does the else branch record.
            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                val permissions = arrayOf(
                    android.Manifest.permission.RECORD_AUDIO,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                )
                // Request code 0. This tap does not start recording; the button has to be tapped
                // again once the permissions are granted.
                ActivityCompat.requestPermissions(this, permissions, 0)
            } else {
                // start our recording method.
                startRecording()
                // start our ads method.
                loadAds()
                // Disabling startAudio keeps a second tap from preparing and starting the
                // recorder while it is already running.
                startAudio.isEnabled = !state
            }
        }
        // Re-enables startRecordingButton after stopRecording, whether or not a recording was
        // running.
        val stopAudio = findViewById<FloatingActionButton>(R.id.stopRecordingButton)
        stopAudio.setOnClickListener {
            // call our method to stop recording.
            stopRecording()
            startAudio.isEnabled = true
        }
        MobileAds.initialize(this, getString(R.string.AdMobAppId))
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.AdMobAppInterstitialId)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        MobileAds.initialize(this) {}
        mAdView = findViewById(R.id.adView)
        mAdView.loadAd(AdRequest.Builder().build())
    }

    // ends a recording still running when the screen closes, which saves it and frees the microphone.
    override fun onDestroy() {
        super.onDestroy()
        if (state) stopRecording()
    }

    //loading ads method.
    private fun loadAds() {
        // The interstitial is shown only when it has finished loading; otherwise this call does
        // nothing.
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        }
    }

    // start recording method.
    private fun startRecording() {
        // method to start recording.
        try {
            // initialize our file path variable; each recording gets its own file.
            output =
                Environment.getExternalStorageDirectory().absolutePath + "/" + System.currentTimeMillis() + ".m4a"

            // initializing our media recorder; the last one was released, and the microphone is
            // set up only once the permissions are granted.
            mediaRecorder = MediaRecorder()

            //   set audio source.
            mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)

            //  set output file format.
            mediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)

            //  set audio encoder.
            mediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)

            //  sets output file path for audio.
            mediaRecorder?.setOutputFile(output)

// prepare our media recorder.
            mediaRecorder?.prepare()
// start our media recorder.
            mediaRecorder?.start()
// setting state to true.
            state = true
// show toast.
            Toast.makeText(this, "Recording started!", Toast.LENGTH_SHORT).show()

// handling exception.
        } catch (e: IllegalStateException) {
            // On failure state stays false, so a later stop tap only shows the toast.
            e.printStackTrace()
            Toast.makeText(this, "Recording failed!", Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(this, "Recording failed!", Toast.LENGTH_SHORT).show()
        }
    }

    // stop recording method.
    private fun stopRecording() {
        // stop() on a recorder that never started throws IllegalStateException. state becomes true
        // only after start() returns, so this flag keeps that call from happening.
        if (state) {
            try {
                mediaRecorder?.stop()
            } catch (e: RuntimeException) {
                // stop() throws when no audio has been captured yet; the file then holds nothing.
                e.printStackTrace()
                Toast.makeText(this, "Recording failed!", Toast.LENGTH_SHORT).show()
            }
            // Frees the native recorder created in startRecording; state is reset so a further stop
            // tap shows the toast instead.
            mediaRecorder?.release()
// setting state to false.
            state = false
        } else {
            // when recording is not started toast is shown.
            Toast.makeText(this, "You are not recording right now!", Toast.LENGTH_SHORT).show()
        }
    }

    // create tiles and buttons method.
    fun createTilesAndButtons() {
        // button on below line.
        val tileOneBtn = findViewById<Button>(R.id.buttonOne)

        // executing on click listener for this button.
        tileOneBtn.setOnClickListener { // setting this sound file for our music player.
            // Each tap releases the tile's last MediaPlayer and builds a new one, so a quick
            // second tap restarts the sound instead of piling up players. The same pattern is used
            // for all nine tiles.
            if (::tileOne.isInitialized) tileOne.release()
            tileOne = MediaPlayer.create(this, R.raw.bassone)

            // disable looping for our music player.
            tileOne.isLooping = false

            // method to start our music player.
            tileOne.start()
        }
        val tileTwoBtn = findViewById<Button>(R.id.buttonTwo)
        // executing on click listener for this button.
        tileTwoBtn.setOnClickListener {
            // setting this sound file for our music player.
            if (::tileTwo.isInitialized) tileTwo.release()
            tileTwo = MediaPlayer.create(this, R.raw.scratchrap)

            // disable looping for our music player.
            tileTwo.isLooping = false

            // method to start our music player.
            tileTwo.start()
        }
        val tileThreeBtn = findViewById<Button>(R.id.buttonThree)
        // executing on click listener for this button.
        tileThreeBtn.setOnClickListener {
            // setting this sound file for our music player.
            if (::tileThree.isInitialized) tileThree.release()
            tileThree = MediaPlayer.create(this, R.raw.bassthree)

            // disable looping for our music player.
            tileThree.isLooping = false

            // method to start our music player.
            tileThree.start()
        }
        val tileFourBtn = findViewById<Button>(R.id.buttonFour)
        // executing on click listener for this button.
        tileFourBtn.setOnClickListener {
            // setting this sound file for our music player.
            if (::tileFour.isInitialized) tileFour.release()
            tileFour = MediaPlayer.create(this, R.raw.crashone)

            // disable looping for our music player.
            tileFour.isLooping = false

            // method to start our music player.
            tileFour.start()
        }
        val tileFiveBtn = findViewById<Button>(R.id.buttonFive)
        // executing on click listener for this button.
        tileFiveBtn.setOnClickListener {
            // setting this sound file for our music player.
            if (::tileFive.isInitialized) tileFive.release()
            tileFive = MediaPlayer.create(this, R.raw.scratch)

            // disable looping for our music player.
            tileFive.isLooping = false

            // method to start our music player.
            tileFive.start()
        }
        val tileSixBtn = findViewById<Button>(R.id.buttonSix)
        // executing on click listener for this button.
        tileSixBtn.setOnClickListener {
            // setting this sound file for our music player.
            if (::tileSix.isInitialized) tileSix.release()
            tileSix = MediaPlayer.create(this, R.raw.highhatone)

            // disable looping for our music player.
            tileSix.isLooping = false

            // method to start our music player.
            tileSix.start()
        }
        val tileSevenBtn = findViewById<Button>(R.id.buttonSeven)
        // executing on click listener for this button.
        tileSevenBtn.setOnClickListener {
            // setting this sound file for our music player.
            if (::tileSeven.isInitialized) tileSeven.release()
            tileSeven = MediaPlayer.create(this, R.raw.highhattwo)

            // disable looping for our music player.
            tileSeven.isLooping = false

            // method to start our music player.
            tileSeven.start()
        }
        val tileEightBtn = findViewById<Button>(R.id.buttonEight)
        // executing on click listener for this button.
        tileEightBtn.setOnClickListener {
            // setting this sound file for our music player.
            if (::tileEight.isInitialized) tileEight.release()
            tileEight = MediaPlayer.create(this, R.raw.highhatthree)

            // disable looping for our music player.
            tileEight.isLooping = false

            // method to start our music player.
            tileEight.start()
        }
        val tileNineBtn = findViewById<Button>(R.id.buttonNine)
        // executing on click listener for this button.
        tileNineBtn.setOnClickListener {
            // setting this sound file for our music player.
            if (::tileNine.isInitialized) tileNine.release()
            tileNine = MediaPlayer.create(this, R.raw.snarethree)

            // disable looping for our music player.
            tileNine.isLooping = false

            // method to start our music player.
            tileNine.start()
        }
        // playButton and stopButton toggle each other, so only one of them is enabled at any time.
        val playButton = findViewById<FloatingActionButton>(R.id.playButton)
        // executing on click listener for combined path button.
        playButton.setOnClickListener {
            // setting this sound file for our music player.
            playButtonAudio = MediaPlayer.create(this, R.raw.mix)

            // disable looping for our music player.
            playButtonAudio.isLooping = false

            // method to start our music player.
            playButtonAudio.start()

            // adding code to make button disabled.
            playButton.isEnabled = false
            val enableButton = findViewById<FloatingActionButton>(R.id.stopButton)

            // enabling the stop button.
            enableButton.isEnabled = true
        }
        // stopButton is disabled in onCreate and enabled only inside playButton's listener, after
        // playButtonAudio is assigned. So the lateinit field is always set when this listener
        // runs.
        val stopButton = findViewById<FloatingActionButton>(R.id.stopButton)
        // executing on click listener for combined path button.
        stopButton.setOnClickListener {
            // method to stop our music player.
            playButtonAudio.stop()
            // free it; the next play tap builds a new player.
            playButtonAudio.release()

            // loading ads method.
            loadAds()

            // adding code to disable button.
            stopButton.isEnabled = false
            val enableButton = findViewById<FloatingActionButton>(R.id.playButton)

            // enabling the play button.
            enableButton.isEnabled = true
        }
    }
    /**
     * Precondition: tileOne must already have been assigned by a tap on buttonOne. Before that,
     * reading the lateinit field throws UninitializedPropertyAccessException.
     */
    fun playBtnClick(v: View) {
        // toggle playback of the first tile.
        if (tileOne.isPlaying) {
            // method to pause
            tileOne.pause()
        } else {

            // method to start our media player.
            tileOne.start()
        }
    }
}
