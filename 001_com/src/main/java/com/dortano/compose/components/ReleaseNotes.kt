package com.dortano.compose.components

/**
 * Release notes keyed by the app's version name.
 *
 * Each set of notes is plain text with a * for each list item.
 */
val releaseNotes: Map<String, String> = mapOf(
    "2.4.12" to """
        * Settings shows the business setup (Account, Users, Locations, Commodities, Categories, Quick words) only to the account's owner and Admins, who are the only ones who can change it; everyone else gets My profile, for their own name, license and signature. Those screens are read-only for anyone else, instead of offering a Save that the server refused
        * Locations are added and removed by Yardline support: the app no longer offers Create location or Delete. Admins still edit a location's details
        * Till stations (Settings) are for Admins and Managers, who are the only ones who can set them up, on every device. When paying cash on a device with no till, other users can still choose a till "Just this time"; binding the device to it is left to an Admin or Manager
        * Android license camera: finds the card and takes the picture by itself once the card is in focus and close enough, then crops and straightens it to the card's edges (taking the picture by hand still works and is cropped the same way). For the back, it reads the barcode from the live picture first, shows when it has been read, and only then takes the picture, so the small barcodes on new PA licenses fill in the customer's details. Works best with the card on a dark surface
        * Android: the camera preview is no longer stretched when the tablet is turned with auto-rotate off
        * Prices can be formulas over price variables, such as COMEX_CU * 0.85 - 0.10: add variables (a market quote, say) from the new Price variables button on the Prices screen, then switch a price from "Price" to "Price formula" and type a formula, or pick variables from the list next to it. The dialog shows what a formula comes to and refuses unknown variables. Change a variable's value and every price using it follows; a variable that a price uses can't be deleted. Update every station to this version before using formulas: older versions can't price them
        * Price formulas can use spreadsheet-style functions: ROUND, ROUNDUP and ROUNDDOWN (to 0–4 decimal places), FLOOR and CEILING (to a multiple, such as FLOOR(COMEX_CU * 0.85, 0.05) for nickels), and MIN and MAX (for a floor or ceiling, such as MAX(COMEX_CU * 0.85 - 0.10, 0)). ROUND rounds halves away from zero, as spreadsheets do
        * Scanning an older driver's license works: barcodes in AAMVA versions 1 to 3 (for example Virginia's) failed with "first name"; names, addresses and ID numbers no longer carry the padding some states add
        * Desktop: a Topaz signature tablet unplugged while waiting for a signature now shows as not connected, with Reconnect, instead of still showing Connected
    """.trimIndent(),
    "2.4.13" to """
        * Android license camera, back of the license: a barcode in the corner of the picture shows red until the barcode has been read and green once it has, with a hint to hold the camera close enough that the barcode is sharp. Once it has read, the hints switch to fitting the card in the guide, and the picture is taken when the card is in focus. A read barcode is kept while the card is moved back to fit, instead of being forgotten and read again. If the barcode hasn't read after 20 seconds, the camera moves on to the card and reads the barcode from the photo instead
        * Tablets whose camera can't stream a sharp enough picture for the barcode (under 1080 pixels, such as the Lenovo Tab M8) skip the barcode step and take the back of the license as soon as the card fits, like the front. Scan the license with a barcode scanner on these tablets
    """.trimIndent(),
    "2.4.14" to """
        * Re-release of 2.4.13
    """.trimIndent(),
    "2.4.15" to """
        * Android license camera: photos of the back of the license now come out straight. The barcode along the top edge of a Pennsylvania license could tilt the crop, showing background at one corner and cutting off another
        * The license camera now focuses on the card itself, and meters the exposure there, which helps on dark backgrounds. If the card stays out of focus for 5 seconds, the camera gradually accepts a softer picture so that it still takes one
        * Auto-capture now takes the card from farther away, with a card covering about a third of the picture instead of half, because tablet cameras can't focus on a card held very close
        * Back of the license: the camera now tries to read the barcode for 30 seconds instead of 20, and a "Read barcode again" button appears if it runs out of time. The barcode indicator now sits inside the framing guide
        * Rotating an Android device now keeps the app's state instead of starting the screen over
        * Android tablets paired with a Zebra scanner start up faster
    """.trimIndent(),
    "2.4.16" to """
        * Photos that can't upload no longer hold up everything else: tickets, payments and other changes keep sending while a photo waits, and the photo still uploads after the item it belongs to. A slow upload is given up to a minute without progress instead of 10 seconds, and a failed upload no longer drops the connection and starts the sync over unless the server is really unreachable
        * Scales: a weight is recorded only once it is stable. While it is moving, the read button shows the live weight and "Waiting for weight to stabilize" appears; if it doesn't settle within 10 seconds the read fails with "Weight didn't stabilize", and you can read again or type the weight
        * Scales that send weights on request (the ENQ protocol) have no motion flag, so the weight must hold steady for 3 seconds, which makes each read about 3 seconds slower. If a scale's reading jitters and never counts as stable, set Motion tolerance in Scale settings to how far it may vary (0, the default, means not at all)
        * Scales: a negative reading fails with "Scale reads a negative weight" instead of being recorded as a positive weight, and garbled or error readings fail instead of recording a wrong number. Readings such as "1 00123 LB" read 123, not 1
        * Browser: scales can't be used in the browser, so Scale settings is hidden there and the scale buttons are disabled
        * Windows: the title bar shows a clear "YL" icon instead of a blurred logo
    """.trimIndent()
)
