/*
 * Empty activity with no behaviour beyond what AppCompatActivity provides.
 */
package com.zallazo.user

import android.support.v7.app.AppCompatActivity

class PlayerCraftingActivity : AppCompatActivity()
{

}
