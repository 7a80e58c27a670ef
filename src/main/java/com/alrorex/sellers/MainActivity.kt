package com.alrorex.sellers

const val apilink = "VMafiKiRHcFluh0xomlOYtiXPadxIwk+UWxrpOst5GeP59Ck0tgXKJj9sDQCqV0i:ZmVkY2JhOTg3NjU0MzIxMA=="

const val AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
const val AD_UNIT_ID2 = "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY"
