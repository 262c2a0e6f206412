package com.dalrono.coinvalue.data
