package com.norsarix.app.data.model
