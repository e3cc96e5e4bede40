package com.mellarex.app.ui.screens
