/*
 * Main menu screen that loops a menu track, asks for storage and audio-recording permissions, and
 * opens one of four category screens from its buttons. Each button starts its screen, shows an
 * interstitial ad if one is ready, and pauses the track. The onResume method restarts the track on
 * returning here, and onDestroy releases the player. The ad is set up at the end of onCreate, but
 * the button listeners can only run after onCreate returns, so the field is assigned before any
 * click reaches loadAds.
 */
package com.melnevio.beatmkr

import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.melnevio.beatmkr.CategoryFour.CategoryFourActivity
import com.melnevio.beatmkr.CategoryOne.CategoryOneActivity
import com.melnevio.beatmkr.CategoryThree.CategoryThreeActivity
import com.melnevio.beatmkr.CategoryTwo.CategoryTwoActivity

class MainActivity : AppCompatActivity() {

    /**
     * Assigned and given a load request in onCreate, then read by loadAds whenever a category
     * button is pressed.
     */
    private lateinit var  mInterstitialAd: InterstitialAd

    private lateinit var playMusic : MediaPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        checkNeededPermissions()

        playMusic = MediaPlayer.create(this, R.raw.menusound)
        // Looping keeps the menu track repeating until a button pauses it or the activity is
        // destroyed.
        playMusic.isLooping = true
        playMusic.start()

        findViewById<Button>(R.id.buttonCategoryOne).setOnClickListener({
            val intent = Intent(this, CategoryOneActivity::class.java)
            startActivity(intent)
            loadAds()
            // Paused, not stopped, so that onResume can start the music again on returning here.
            playMusic.pause()
        })

        findViewById<Button>(R.id.buttonCategoryTwo).setOnClickListener({
            val intent = Intent(this, CategoryTwoActivity::class.java)
            startActivity(intent)
            loadAds()
            playMusic.pause()
        })

        findViewById<Button>(R.id.buttonCategoryThree).setOnClickListener({
            val intent = Intent(this, CategoryThreeActivity::class.java)
            startActivity(intent)
            loadAds()
            playMusic.pause()
        })

        findViewById<Button>(R.id.buttonCategoryFour).setOnClickListener({
            val intent = Intent(this, CategoryFourActivity::class.java)
            startActivity(intent)
            loadAds()
            playMusic.pause()
        })

        MobileAds.initialize(this, getString(R.string.AdMobAppId))
        mInterstitialAd = InterstitialAd(this)
        // The ad unit id and the app id both come from string resources, so they can change
        // without touching this code.
        mInterstitialAd.setAdUnitId(getString(R.string.AdMobAppInterstitialId))
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    override fun onResume() {
        super.onResume()
        // Runs right after onCreate as well as on returning from a category screen, where it
        // continues the paused track from its last position.
        playMusic.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the looping player, so that a recreated menu does not leave the old music playing.
        playMusic.release()
    }

    // Shows the interstitial only if one has already been loaded.
    private fun loadAds() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show()
        }
    }

    private fun checkNeededPermissions() {
        println("Requesting permission")
        // The check fails if any one of the three permissions is missing, and then all three are
        // requested together in a single request with code 0.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                ) {
            println("Requesting permission")
            ActivityCompat.requestPermissions(this,
                    arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO), 0)
        }
    }

}
