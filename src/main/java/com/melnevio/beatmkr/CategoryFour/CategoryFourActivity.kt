package com.melnevio.beatmkr.CategoryFour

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

class CategoryFourActivity : AppCompatActivity() {


    private var mediaRecorder: MediaRecorder? = null
    private lateinit var output: String
    private var state = false
    private var recordingStopped = false
    lateinit var mAdView: AdView


    private lateinit var mInterstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.category_four)
        createTilesAndButtons()


        val stopButton: FloatingActionButton = findViewById(R.id.stopButton)
        // The stop button stays disabled until the play button has assigned playButtonAudio,
        // because its handler calls stop() on that lateinit player and would throw if it were
        // unassigned.
        stopButton.isEnabled = false


        val startRecordingBtn: FloatingActionButton = findViewById(R.id.startRecordingButton)
        startRecordingBtn.setOnClickListener {
            // Permissions are requested when recording or storage access is missing
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Request code 0. This class overrides no permission-result callback, so recording
                // begins only on a later tap after the user grants access.
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ),
                    0
                )
            } else {
                startRecording()
                val startRecordingBtn: FloatingActionButton = findViewById(R.id.startRecordingButton)
                // Disabling start while recording keeps startRecording from running twice. The
                // stop handler turns it back on.
                startRecordingBtn.isEnabled = !state
            }
        }


        val stopRecordingBtn: FloatingActionButton = findViewById(R.id.stopRecordingButton)
        stopRecordingBtn.setOnClickListener {
            stopRecording()
            loadAds()

            val startRecordingBtn: FloatingActionButton = findViewById(R.id.startRecordingButton)
            startRecordingBtn.isEnabled = true
        }
        MobileAds.initialize(this, getString(R.string.AdMobAppId))

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.AdMobAppInterstitialId)
        mInterstitialAd.loadAd(AdRequest.Builder().build())


        MobileAds.initialize(this, OnInitializationCompleteListener {})

        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

    }

    override fun onDestroy() {
        super.onDestroy()
        // A recording still running when the screen closes is ended, which saves it and frees the
        // microphone.
        if (state) stopRecording()
    }

    private fun loadAds() {

        // The interstitial appears only if it has already loaded. Otherwise this does nothing.
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        }
    }


    /**
     * The started toast appears only after start() returns. If prepare() or start() throws, state
     * stays false and a failed toast shows, so a later stop only shows the "not recording" toast.
     */
    private fun startRecording() {

        try {
            val path: File = Environment.getExternalStorageDirectory()
            // The file name is the external storage root plus the current time in milliseconds,
            // e.g. "<root>/1234567890123.m4a", new for each recording. The .m4a extension names the
            // MPEG-4/AAC data that the recorder writes.
            output = path.absolutePath + "/" + System.currentTimeMillis() + ".m4a"


            // A new recorder each time, since stopRecording released the last one, and the
            // microphone is set up only after the permission check. MediaRecorder needs this
            // order: audio source, then output format, then encoder and output file, all before
            // prepare().
            mediaRecorder = MediaRecorder()
            mediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder?.setOutputFile(output)
            mediaRecorder?.prepare()
            mediaRecorder?.start()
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
        // stop() is called only after a successful start, which the state flag tracks.
        if (state) {
            try {
                mediaRecorder?.stop()
            } catch (e: RuntimeException) {
                // stop() throws when no audio has been captured yet; the file then holds nothing.
                e.printStackTrace()
                Toast.makeText(this, "Recording failed!", Toast.LENGTH_SHORT).show()
            }
            mediaRecorder?.release()
            state = false
        } else {
            Toast.makeText(
                this, "You are not recording right now!", Toast.LENGTH_SHORT
            ).show()
        }
    }


    private lateinit var tileOne: MediaPlayer
    private lateinit var tileTwo: MediaPlayer
    private lateinit var tileThree: MediaPlayer
    private lateinit var tileFour: MediaPlayer
    private lateinit var tileFive: MediaPlayer
    private lateinit var tileSix: MediaPlayer
    private lateinit var tileSeven: MediaPlayer
    private lateinit var tileEight: MediaPlayer
    private lateinit var tileNine: MediaPlayer
    private lateinit var playButtonAudio: MediaPlayer


    fun createTilesAndButtons() {

        val buttonOne: Button = findViewById(R.id.buttonOne)
        buttonOne.setOnClickListener {

            // Every tap releases the last MediaPlayer and creates a fresh one, so a rapid second
            // tap restarts the sound instead of piling up players. The other tiles behave the
            // same way.
            if (::tileOne.isInitialized) tileOne.release()
            tileOne = MediaPlayer.create(
                this@CategoryFourActivity,
                R.raw.bassone
            )
            tileOne.isLooping = false
            tileOne.start()

        }

        val buttonTwo: Button = findViewById(R.id.buttonTwo)
        buttonTwo.setOnClickListener {

            if (::tileTwo.isInitialized) tileTwo.release()
            tileTwo = MediaPlayer.create(
                this@CategoryFourActivity,
                R.raw.scratchrap
            )
            tileTwo.isLooping = false

            tileTwo.start()

        }

        val buttonThree: Button = findViewById(R.id.buttonThree)
        buttonThree.setOnClickListener {

            if (::tileThree.isInitialized) tileThree.release()
            tileThree = MediaPlayer.create(
                this@CategoryFourActivity,
                R.raw.bassthree
            )
            tileThree.isLooping = false
            tileThree.start()

        }

        val buttonFour: Button = findViewById(R.id.buttonFour)
        buttonFour.setOnClickListener {

            if (::tileFour.isInitialized) tileFour.release()
            tileFour = MediaPlayer.create(
                this@CategoryFourActivity,
                R.raw.crashone
            )

            tileFour.isLooping = false
            tileFour.start()

        }

        val buttonFive: Button = findViewById(R.id.buttonFive)
        buttonFive.setOnClickListener {

            if (::tileFive.isInitialized) tileFive.release()
            tileFive = MediaPlayer.create(
                this@CategoryFourActivity,
                R.raw.scratch
            )
            tileFive.isLooping = false
            tileFive.start()

        }

        val buttonSix: Button = findViewById(R.id.buttonSix)
        buttonSix.setOnClickListener {

            if (::tileSix.isInitialized) tileSix.release()
            tileSix = MediaPlayer.create(
                this@CategoryFourActivity,
                R.raw.highhatone
            )
            tileSix.isLooping = false
            tileSix.start()

        }

        val buttonSeven: Button = findViewById(R.id.buttonSeven)
        buttonSeven.setOnClickListener {

            if (::tileSeven.isInitialized) tileSeven.release()
            tileSeven = MediaPlayer.create(
                this@CategoryFourActivity,
                R.raw.highhattwo
            )
            tileSeven.isLooping = false
            tileSeven.start()

        }

        val buttonEight: Button = findViewById(R.id.buttonEight)
        buttonEight.setOnClickListener {

            if (::tileEight.isInitialized) tileEight.release()
            tileEight = MediaPlayer.create(
                this@CategoryFourActivity,
                R.raw.highhatthree
            )
            tileEight.isLooping = false
            tileEight.start()

        }

        val buttonNine: Button = findViewById(R.id.buttonNine)
        buttonNine.setOnClickListener {

            if (::tileNine.isInitialized) tileNine.release()
            tileNine = MediaPlayer.create(
                this@CategoryFourActivity,
                R.raw.snarethree
            )
            tileNine.isLooping = false
            tileNine.start()

        }

        val playButton: FloatingActionButton = findViewById(R.id.playButton)
        playButton.setOnClickListener {

            playButtonAudio = MediaPlayer.create(
                this@CategoryFourActivity,
                R.raw.edmmix
            )
            playButtonAudio.isLooping = false
            playButtonAudio.start()

            val playButton: FloatingActionButton = findViewById(R.id.playButton)
            // Play and stop are enabled in turn, so only one edmmix playback is started
            // before it is stopped and released.
            playButton.isEnabled = false

            val stopButton: FloatingActionButton = findViewById(R.id.stopButton)
            stopButton.isEnabled = true


        }

        val stopButton: FloatingActionButton = findViewById(R.id.stopButton)
        stopButton.setOnClickListener {

            // playButtonAudio is always assigned by now, because this button is enabled only after
            // the play handler has run.
            playButtonAudio.stop()
            playButtonAudio.release()
            loadAds()

            val playButton: FloatingActionButton = findViewById(R.id.playButton)
            playButton.isEnabled = true


            val stopButton: FloatingActionButton = findViewById(R.id.stopButton)
            stopButton.isEnabled = false

        }

    }


    /**
     * Toggles tileOne between pause and play. tileOne must already have been created by a tap on
     * buttonOne, or the lateinit access throws.
     */
    fun playBtnClick(v: View) {

        if (tileOne.isPlaying) {

            // Pause
            tileOne.pause()
        } else {

            // Play
            tileOne.start()
        }
    }
}
