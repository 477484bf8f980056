package co.galnoren.terminal.core.di

actual fun getPlatform(): Platform = AndroidPlatform()
