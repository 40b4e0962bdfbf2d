package com.norsarix.sync
