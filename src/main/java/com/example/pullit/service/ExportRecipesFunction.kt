package com.example.pullit.service
