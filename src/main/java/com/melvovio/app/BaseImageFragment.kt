package com.melvovio.app

import android.app.Fragment

/** Base of the image fragments; the framework's Fragment holds all that they use. */
abstract class BaseImageFragment : Fragment()
