package com.elmelia.client.android;

/** Stand-in for the video-ad SDK's ad types (an ad service, not rebuilt). */
enum AdType {
    // shown while an app starts: the player waits for the ad behind a loading dialog
    preapp
}
