package com.melbefen.mobile.data
