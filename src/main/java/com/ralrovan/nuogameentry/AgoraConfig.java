package com.ralrovan.nuogameentry;

/**
 * State of the VoIP client, shared by NuoVoIPClientAgora and its AgoraListener.
 */
class AgoraConfig {
    // uid the engine reported for the local user at join
    int uid;
    // channel joined; null when not in a channel
    String channelName;
    // this client's own user id
    int userId;
}
