package com.norsarix.app.ui.relationships
