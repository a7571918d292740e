package com.dravetia.faceh5
