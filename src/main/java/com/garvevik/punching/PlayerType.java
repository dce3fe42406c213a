package com.garvevik.punching;

enum PlayerType {
    STREAM
}
