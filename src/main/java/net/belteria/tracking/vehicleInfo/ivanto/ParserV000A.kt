/*
 * Turns one binary line-and-direction record into a `Line`, or returns null when either code is
 * unknown. `parseLine` reads four fields in a fixed order: a services byte, a name-pattern byte, a
 * number short and a direction short. It builds the line name in `parseLineName` from the pattern
 * code and the number. It then resolves the direction text in `parseDirection` from the direction
 * short. The optional mapper turns the finished name and direction into an `efaId`. The hex dump
 * from `reader.getBytes()` is logged on each failure and is also stored in the result.
 */
package net.belteria.tracking.vehicleInfo.ivanto

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.extensions.bytearray.toHexString
import net.belteria.tracking.util.BinaryReader

/**
 * Parses the line record layout through `IParserImpl.parseLine`. The mapper may be null; the safe
 * call below then gives every parsed `Line` a null `efaId` instead of failing. The class keeps no
 * state besides the mapper and the logger, so one instance can parse any number of records.
 */
class ParserV000A(val efaLineMapper: EFALineMapper?) : IParserImpl {
    private val logger = Logging.logger("Ivanto.ParserV000A")

    /**
     * Calls the reader's getters without offsets, so the call order alone sets the byte layout:
     * byte, byte, short, short. Moving or dropping a read shifts every later field. The name is
     * checked before the direction, so a record with both codes unknown logs only the name error.
     * A null result carries no reason; the cause appears only in the error log.
     */
    override fun parseLine(reader: BinaryReader): Line? {
        // Kept as the raw `Byte` and passed unchanged as `services`; nothing here checks or
        // interprets it.
        val ds003h = reader.getByte()
        // `Byte.toInt()` keeps the sign, so a byte of 0x80 or above becomes a negative Int. Every
        // negative value falls into the `else` branch of `parseLineName`, and the record is
        // rejected.
        val ds001a = reader.getByte().toInt()
        // A signed `Short` that is appended in decimal by most name patterns. A negative value
        // keeps its minus sign. For example, pattern 39 with -5 gives "S-5".
        val ds001 = reader.getShort()
        // Widened to Int only when passed to `parseDirection`. Negative values and values above
        // 999 match no branch there.
        val ds003 = reader.getShort()

        val lineName = parseLineName(ds001a, ds001)
        // The direction short has already been consumed at this point, but it is not looked up.
        // The log message includes the pattern code, the number and the hex dump so the unmatched
        // record can be matched against the tables below.
        if (lineName == null) {
            logger.error {
                "Could not find line name. ds001a: $ds001a, ds001: $ds001, bytes: ${reader
                    .getBytes()
                    .toHexString()}"
            }
            return null
        }
        val directionInfo = parseDirection(ds003.toInt())
        // Reached only after a name was found. An unknown direction code discards the valid name
        // as well, because `Line` is built only when both lookups succeed.
        if (directionInfo == null) {
            logger.error {
                "Could not find direction. ds003: $ds003, bytes: ${reader
                    .getBytes()
                    .toHexString()}"
            }
            return null
        }
        // `efaId` is asked for with the exact strings from both tables. Any change to a name or
        // direction text therefore changes the key that `getEFALine` receives. The services byte
        // and the `getBytes()` result are stored alongside the name and direction.
        return Line(
            lineName, directionInfo,
            services = ds003h, efaId = efaLineMapper?.getEFALine(lineName, directionInfo),
            bytes = reader.getBytes()
        )
    }

    /**
     * Builds the name from the pattern code, in four bands. Codes 1 to 9 prepend that digit to the
     * number. Codes 10 and 11 give the number alone. Codes 24 to 60 prepend letters. Codes 0, 12
     * to 23 and 61 to 99 return fixed text and ignore `ds001`. Several codes share a prefix, such
     * as 24 and 25 for "A", so the name alone does not show which code produced it. Anything
     * outside 0 to 99 returns null.
     */
    private fun parseLineName(ds001a: Int, ds001: Short): String? {
        return when (ds001a) {
            // Code 0 always yields "0", whatever the number is.
            0 -> "0"
            // `String + Short` concatenates the short's decimal text. For example, code 3 with
            // number 5 gives "35", and code 1 with 23 gives "123".
            1 -> "1" + ds001
            2 -> "2" + ds001
            3 -> "3" + ds001
            4 -> "4" + ds001
            5 -> "5" + ds001
            6 -> "6" + ds001
            7 -> "7" + ds001
            8 -> "8" + ds001
            9 -> "9" + ds001
            // Codes 10 and 11 give the same result. For example, 42 becomes "42", with no prefix.
            10 -> ds001.toString()
            11 -> ds001.toString()
            // Codes 12 to 23 give fixed labels; `ds001` is read from the record but plays no part
            // in the name.
            12 -> "Ski"
            13 -> "P+R"
            14 -> "DB"
            15 -> "Flieger"
            16 -> "S-Bahn"
            17 -> "Schulbus"
            18 -> "Kaffetasse"
            19 -> "Fussballer"
            20 -> "Fussball"
            21 -> "Maulschlüssel"
            22 -> "Bus"
            23 -> "Dreieck"
            // From code 24 up to code 60, a one- or two-letter prefix goes in front of the number.
            // Repeated prefixes (A, C, D, N, R, S, T) mean, for example, that codes 39 and 40 with
            // number 1 both give "S1".
            24 -> "A" + ds001
            25 -> "A" + ds001
            26 -> "B" + ds001
            27 -> "C" + ds001
            28 -> "C" + ds001
            29 -> "D" + ds001
            30 -> "D" + ds001
            31 -> "F" + ds001
            32 -> "L" + ds001
            33 -> "N" + ds001
            34 -> "N" + ds001
            35 -> "N" + ds001
            36 -> "N" + ds001
            37 -> "R" + ds001
            38 -> "R" + ds001
            39 -> "S" + ds001
            40 -> "S" + ds001
            41 -> "T" + ds001
            42 -> "T" + ds001
            43 -> "U" + ds001
            44 -> "V" + ds001
            45 -> "W" + ds001
            46 -> "X" + ds001
            47 -> "Z" + ds001
            48 -> "SB" + ds001
            49 -> "CE" + ds001
            50 -> "NE" + ds001
            51 -> "WE" + ds001
            52 -> "OV" + ds001
            53 -> "SL" + ds001
            54 -> "EW" + ds001
            55 -> "HZ" + ds001
            56 -> "WÜ" + ds001
            57 -> "SV" + ds001
            58 -> "RB" + ds001
            59 -> "RE" + ds001
            60 -> "TB" + ds001
            // From code 61 onward, every name is a fixed string and `ds001` is ignored. This
            // includes single letters that also appear as prefixes above. For example, code 63
            // gives "S" while code 39 gives "S" plus the number.
            61 -> "D"
            62 -> "E"
            63 -> "S"
            64 -> "F"
            65 -> "N"
            66 -> "SE"
            67 -> "ES"
            68 -> "ALF"
            69 -> "ALD"
            70 -> "AST"
            // Codes 71 to 88 return paired names joined by a slash, as one string. The order of
            // the pair differs between neighbouring codes, so 71 and 73 give different strings.
            71 -> "R22/R44"
            72 -> "R22/R23"
            73 -> "R44/R22"
            74 -> "R23/R22"
            75 -> "55/134"
            76 -> "134/55"
            77 -> "367/S90"
            78 -> "S90/367"
            79 -> "S70/345"
            80 -> "345/S70"
            81 -> "SB3/L513"
            82 -> "L513/SB3"
            83 -> "L513/L512"
            84 -> "L512/L512"
            85 -> "L531/R81"
            86 -> "R81/L531"
            87 -> "R49/549"
            88 -> "R81/581"
            89 -> "X1"
            90 -> "Schwarz ?"
            91 -> "313"
            92 -> "N10"
            93 -> "R72"
            94 -> "R77"
            95 -> "Erstellungsdatum der Linienliste"
            96 -> "R12"
            97 -> "T43"
            98 -> "C5"
            // Code 99 is the highest pattern that resolves; 100 to 127 from the unsigned range of
            // the byte also return null.
            99 -> "R93"

            else -> null
        }
    }

    /**
     * Maps the direction code to a display text through a sparse table running from 1 to 999.
     * Codes left out, such as 4, 11 or 15, and anything at or below 0 or above 999 return null. In
     * that case `parseLine` drops the whole record. Many codes share a text, so a text does not
     * identify one code. The texts are returned exactly as written, including doubled spaces and
     * hyphen-space breaks.
     */
    private fun parseDirection(ds003: Int): String? {
        return when (ds003) {
            // The lowest codes come first; no branch handles 4, so a record with direction 4 is
            // rejected.
            1 -> "Werkstattwagen"
            2 -> "Schulbus"
            3 -> "Sonderfahrt"
            5 -> "Theaterfahrt"
            6 -> "Einsatzwagen"
            7 -> "Verstärkungs- wagen"
            8 -> "Schienenersatz- verkehr"
            9 -> "www.transit- operator.example"
            10 -> "KEIN EINSTIEG MESSFAHRT"
            12 -> "Dienstfahrt"
            13 -> "Wir wünschen ein frohes Fest"
            14 -> "Schulbus"
            21 -> "Berufsbildungs- werk"
            26 -> "Arnsberg Neumarkt"
            27 -> "Freienohl Rümmecke"
            28 -> "Freienohl  Bahnhof"
            29 -> "Wennemen Schule"
            31 -> "Stockhausen"
            32 -> "Stockhausen üb. Freienohl"
            38 -> "Schulbus"
            41 -> "Iserlohn Gerlingser Platz"
            // A comma list sends each listed code to the same text. For example, 43 and 829 both
            // give "Iserlohn".
            43, 44, 46, 64, 66, 71, 829, 830 -> "Iserlohn"
            45 -> "Hemberg"
            // The same text can also appear in separate single-code branches elsewhere in this
            // table. Searching for a text can therefore find several unrelated branches.
            47, 50, 69, 70, 106, 817 -> "Schwerte"
            48 -> "Drüpplingsen Rheinen"
            51 -> "Ergste Bahnhof"
            53 -> "Kalthof Rheinen"
            54, 55, 87, 191, 355, 498 -> "Olsberg"
            56, 57, 315, 349, 350 -> "Meschede"
            59, 249, 348, 354 -> "Bestwig"
            60 -> "Hennen"
            61 -> "Oeventrop"
            62, 67, 120, 161 -> "Arnsberg"
            63 -> "Hennen"
            65 -> "Höveringhausen üb.Beckum"
            68 -> "Bahnhof"
            73 -> "Balve Schulzentrum"
            74 -> "Balve- Garbeck"
            75 -> "Rheinen"
            76 -> "Menden"
            78 -> "Balve über Langenholthsn."
            80 -> "Höveringhausen"
            81 -> "Ergste Im Wietloh"
            83 -> "Ergste Im Wietloh"
            84 -> "Wiemeringhausen"
            85 -> "Bödefeld"
            86, 198, 209, 879 -> "Siedlinghausen"
            88 -> "Heinrichsdorf"
            89 -> "Fort Fun"
            90, 126, 127, 133, 174, 175, 849, 936, 937 -> "Fröndenberg"
            91 -> "Neuenrade"
            95, 124, 202, 211, 504, 524, 535, 755, 911 -> "Wickede"
            100 -> "Bad Arolsen"
            101, 129, 370, 372, 384, 401, 480 -> "Marsberg"
            102, 470, 475, 477, 479 -> "Udorf"
            104, 125, 131, 144, 941, 943 -> "Unna"
            107 -> "Billmerich"
            108 -> "Holzwickede"
            109, 185, 187, 559, 986 -> "Geseke"
            110, 192, 197, 632, 634, 638, 972 -> "Lippstadt"
            112 -> "Mellen über Langenholthsn."
            113 -> "Balve"
            116 -> "Wocklum"
            118 -> "Stentrop"
            121 -> "Dellwig"
            122 -> "Landwehr"
            128 -> "Helmighausen"
            130 -> "Hagen"
            132 -> "Strickherdicke"
            134, 135, 136, 940 -> "Fröndenberg Schulzentrum"
            137 -> "Bausenhagen"
            138, 139 -> "Stadtbus"
            146 -> "Finnentrop"
            149, 173, 206, 423 -> "Sundern"
            151 -> "Rottlandweg"
            152 -> "Bentrop"
            // Codes 153 and 113 give the same text "Balve" in separate branches; `when` checks
            // branches in order, but each code appears only once, so the order here does not
            // change results.
            153 -> "Balve"
            155 -> "Mellen"
            158 -> "Sundern - Hagen"
            162 -> "Hagen"
            172 -> "Hagen"
            176 -> "Kesberg üb. Lagengholths"
            177 -> "Sundern- Wildewiese"
            178 -> "Sundern  Schulzentrum"
            179 -> "Allendorf Schule"
            180, 181, 189, 203, 437 -> "Olsberg Bahnhof"
            183 -> "Bestwig Bahnhof"
            184 -> "Meschede Busbahnhof"
            188 -> "Oechtringhausen"
            190 -> "Brunskappel"
            193 -> "Hallenberg"
            194 -> "Meschede Busbahnhof"
            195 -> "V-wagen Olsberg"
            196 -> "Meschede  Schulzentrum"
            199 -> "Silbach"
            200 -> "Winterberg"
            201 -> "Vosswinkel"
            204 -> "Echthausen"
            205 -> "Freienohl"
            207 -> "Herblinghausen"
            208 -> "Sundern Schulzentrum"
            210 -> "Elpe"
            212 -> "Echthausen"
            213 -> "Hallenberg"
            215 -> "Rumbeck"
            216 -> "Meschede Busbahnhof"
            217 -> "Glösingen"
            219 -> "Meschede  Busbahnhof"
            220 -> "Uentrop"
            221 -> "Freienohl  K. Aden.-Schule"
            222 -> "Freienohl Bf."
            224 -> "Wimbern"
            225 -> "Arnsberg Bahnhof"
            228 -> "Wildshausen"
            229 -> "Frenkhausen"
            233 -> "Meschede Schulzentrum"
            // Codes 268 to 293 form one unbroken run of "SEV" texts. The gap from 294 to 298
            // returns null.
            234 -> "Arnsberg  A.Sauer-Schule"
            235 -> "Stockum"
            236 -> "Düdinghausen"
            237 -> "Küstelberg"
            238 -> "Winterberg"
            241 -> "Wildewiese"
            243 -> "Liesen"
            244 -> "Züschen"
            245 -> "Hallenberg"
            246 -> "Medebach"
            247 -> "Hesborn"
            248 -> "Dreislar"
            250 -> "Wasserfall"
            251 -> "Ramsbeck"
            252 -> "Bödefeld"
            253 -> "Braunshausen -  Hallenberg"
            254 -> "Arnsberg Bahnhof"
            256 -> "Bestwig Schulzentrum"
            257 -> "Arnsberg Neumarkt"
            258 -> "Langscheid- Hövel"
            259 -> "Hallenberg- Medebach"
            260 -> "Bigge Bahnhof"
            265 -> "Hövel"
            266 -> "Tiefenhagen"
            267 -> "Hachen"
            268 -> "SEV Unna Bf."
            269 -> "SEV Hagen Bf."
            270 -> "SEV Dortmund Hbf."
            271 -> "SEV Werl Bf."
            272 -> "SEV Soest Bf."
            273 -> "SEV Lippstadt Bf."
            274 -> "SEV Menden Bf."
            275 -> "SEV Wickede Bf."
            276 -> "SEV Neheim-Hüsten Bf."
            277 -> "SEV Arnsberg Bf."
            278 -> "SEV Meschede Bf."
            279 -> "SEV Bestwig Bf."
            280 -> "SEV Olsberg Bf."
            281 -> "SEV Winterberg Bf."
            282 -> "SEV Brilon-Wald Bf."
            283 -> "SEV Brilon-Stadt Bf."
            284 -> "SEV Marsberg Bf."
            285 -> "SEV Willingen Bf."
            286 -> "SEV Hamm Bf."
            287 -> "SEV Schwerte Bf."
            288 -> "SEV Letmathe Bf."
            289 -> "SEV Binolen Bf."
            290 -> "SEV Iserlohn Bf."
            291 -> "SEV Dieringhausen Bf."
            292 -> "SEV Rummenohl Bf."
            293 -> "SEV Lüdenscheid Bf."
            299 -> "Körbecke- Warstein"
            300 -> "Warstein Markt"
            301 -> "Soest Bahnhof"
            303 -> "Belecke - Warstein Markt"
            304 -> "Warstein Markt"
            305 -> "Belecke- Soest Bahnhof"
            310 -> "Allagen"
            311 -> "Belecke"
            312 -> "Körbecke Schule"
            314 -> "Ellingsen"
            317 -> "Brilon Markt"
            318 -> "Paderborn  Hauptbahnhof"
            319 -> "Brilon  Markt"
            321 -> "Borgeln Schule"
            323 -> "Alme"
            328 -> "Kampenweg"
            329 -> "Burgundische Straße"
            330 -> "Diemelsee"
            331 -> "Brilon üb.Antfeld"
            // This branch lists eight codes, all giving plain "Brilon". Nearby codes such as 317
            // and 319 give variants that differ only in spacing.
            332, 352, 362, 364, 430, 431, 441, 469 -> "Brilon"
            333 -> "Nuttlar"
            334 -> "Bergede- Dortmundweg"
            347 -> "Ostwig"
            351 -> "Nuttlar üb. Eversberg"
            356 -> "V-wagen Brilon"
            358 -> "Beringhausen"
            359 -> "Bredelar"
            366 -> "Bredelar-  Brilon"
            367 -> "Diemelsee -  Brilon"
            371 -> "Marsberg  Burghof"
            373 -> "Marsberg Burghof"
            383 -> "Fürstenberg"
            386 -> "Essentho"
            387 -> "Marsberg Burghof"
            396 -> "Essentho"
            400 -> "Meerhof"
            402 -> "Westheim"
            413 -> "Bödefeld"
            420 -> "Sundern Schulzentrum"
            421 -> "Sundern üb. Hellefeld"
            424 -> "Hellefeld üb. Altenhellefeld"
            426 -> "Meinkenbracht"
            427 -> "Meinkenbracht"
            428 -> "Hellefeld"
            432 -> "Madfeld"
            433 -> "Linnepe"
            436 -> "Helmeringhausen"
            438 -> "Antfeld -  Olsberg"
            448 -> "Holthausen"
            450 -> "Willingen"
            451 -> "Brilon Markt"
            456 -> "Wulmeringhausen"
            459 -> "Olsberg Stehestraße"
            460 -> "Willingen"
            461 -> "Brilon Markt"
            462 -> "Brilon Markt"
            463 -> "Brilon-Wald"
            465 -> "Itzelstein-  Markt"
            467 -> "Bontkirchen"
            473 -> "Obermarsberg"
            474 -> "Willingen"
            476 -> "Marsberg Bahnhof"
            481 -> "Giershagen"
            485 -> "Neheim Busbahnhof"
            486 -> "Neheim Bahnhof"
            488 -> "Werl Bahnhof"
            489 -> "Werl Schulzentrum"
            490 -> "Bremen"
            492 -> "Neheim Busbahnhof"
            493 -> "Bremen (Lüttringen)"
            494 -> "Neheim Busbahnhof"
            495 -> "Neheim Busbahnhof"
            496 -> "Bremen"
            497 -> "Hallenberg"
            502 -> "Neheim Bahnhof"
            503 -> "Bremen"
            510 -> "Lüttringen"
            511 -> "Bremen"
            513 -> "Höingen Schule"
            514 -> "Hünningen Schule"
            515 -> "Lüttringen"
            517 -> "Vierhausen"
            518 -> "Vierhausen"
            521 -> "Waltringen"
            523 -> "Schulzentrum Gelber Morgen"
            527 -> "Menden"
            529 -> "Werl Bahnhof"
            530 -> "Werl Schulzentrum"
            537 -> "Winterberg"
            538 -> "Sundern Stadtverkehr"
            541 -> "Welver"
            543 -> "Werl"
            546 -> "Werl Bahnhof"
            548 -> "Ampen - Ostönnen"
            549 -> "Ostönnen"
            552 -> "Scheidingen"
            553 -> "Soest Bahnhof"
            554 -> "Soest Bahnhof"
            556 -> "Verne"
            557 -> "Holsen"
            558 -> "Thüle"
            560 -> "Bustreff Hansaplatz"
            561 -> "Welver Hauptschule"
            562 -> "Mawicke"
            563 -> "Hattropholsen"
            565 -> "Lipperode Gr.B. Realschule"
            566 -> "Herlar"
            567 -> "Hörste"
            569 -> "Deiringser Weg"
            570 -> "Deiringser Weg Bustreff Hansaplatz"
            572 -> "Werl"
            577 -> "Delecke-  Möhnesee"
            579 -> "Arnsberg Neumarkt"
            581 -> "Rhynern- Hamm Bf."
            582 -> "Rhynern- Werl Bf."
            583 -> "Völlinghausen"
            584 -> "Allagen"
            585 -> "Soest Bf."
            600 -> "Niederbergheim"
            601, 603, 605, 606, 924 -> "Körbecke"
            604 -> "Delecke"
            607, 611, 619, 743, 747, 751 -> "Soest"
            613 -> "Körbecke (Soest)"
            614 -> "Torhaus"
            615 -> "Delecke über Körbecke"
            616 -> "Haus Bootz"
            617 -> "Delecke über Soest"
            618 -> "Bad Sassendorf über Soest"
            620 -> "Stockumer Damm"
            621, 627, 630, 980, 982 -> "Oestereiden"
            // This branch lists ten codes, the largest group in the table. Each of them gives
            // "Rüthen".
            624, 628, 644, 647, 650, 703, 704, 705, 968, 983 -> "Rüthen"
            662 -> "Lippstadt Bustreff Bahnhof"
            663 -> "Rebbeke"
            664 -> "Mettinghausen"
            675 -> "Anröchte"
            676 -> "Altengeseke (Soest)"
            678 -> "Altengeseke"
            681 -> "Bad Sassendorf -  Lohne"
            683 -> "Soest Bahnhof"
            685 -> "Warstein  Montgolfiade"
            686 -> "Hirschberg"
            687 -> "Bestwig Bahnhof"
            689 -> "Meschede  Busbahnhof"
            690 -> "Meschede  Busbahnhof"
            691 -> "Warstein"
            692 -> "Warstein"
            695 -> "Bustreff Bahnhof"
            696 -> "Warstein über Liobaschule"
            702 -> "Kallenhardt"
            707 -> "Suttrop"
            708 -> "Warstein- Markt"
            709 -> "Warstein- Markt"
            710 -> "Warstein- Markt"
            711 -> "Warstein Bahnhof"
            712 -> "Warstein Grimmeschule"
            715 -> "Lohne"
            716 -> "Erwitte"
            720 -> "Herringsen"
            721 -> "Herringsen"
            723 -> "Soest Bustreff Hansaplatz"
            724 -> "Lohner Klei"
            726 -> "Schmerlecke"
            727 -> "Soest Bf."
            728 -> "Soest Bf."
            730 -> "Neuengeseke"
            732 -> "Soest Schulzentrum"
            733 -> "Belecke über Echtrop"
            734 -> "Soest Schulzentrum"
            735 -> "Soest Schulzentrum"
            739 -> "Benninghausen"
            740 -> "Bad Sassendorf"
            742 -> "Ostinghausen"
            746 -> "Bad Sassendorf"
            748 -> "Weslarn"
            752 -> "Herzfeld"
            756 -> "Schlückingen"
            761 -> "Kohlmarkt"
            762 -> "Warstein Markt"
            767 -> "Opmünden"
            769 -> "Werl Overbergschule"
            775 -> "Stockum"
            777 -> "Werl Salinenring"
            784 -> "Lohne über Bad Sassendorf"
            786 -> "Steinkuhle"
            788 -> "Justus-Liebig- Platz-Bahnhof"
            793 -> "Steinkuhle   Bahnhof"
            798 -> "Ostönnen"
            799 -> "Bad Sassendorf Schulzentrum"
            800 -> "Ostinghausen"
            801 -> "CabrioLi"
            806 -> "Störmede"
            807 -> "Eringerfeld"
            809 -> "Langeneicke"
            810 -> "Störmede"
            811 -> "Bönninghausen"
            812 -> "Mönninghausen"
            815 -> "Störmede"
            816 -> "Störmede"
            819 -> "Gänsewinkel"
            820 -> "Lichtendorf"
            821 -> "Sölderholz"
            824 -> "Hennen"
            831 -> "Sundern Schulzentrum"
            840 -> "Grübeck"
            842 -> "Binolen"
            845 -> "Grundschule Benninghausen"
            846 -> "Graf-Bernhard- Realschule"
            847 -> "Theiningsen"
            856 -> "Ostendorf- Gymnasium"
            857 -> "Neheim Hüsten Hüsten"
            859 -> "Nuttlar Schule"
            885 -> "Josef Schule"
            888 -> "Dorste-Rose-S."
            889 -> "Lippe Berufskolleg"
            891 -> "Kopernikusschule"
            901 -> "Waldorfschule"
            903 -> "Gesamtschule"
            906 -> "Bahnhof"
            912 -> "Hewingsen"
            916 -> "Brüningsen"
            917 -> "Fachhochschule"
            919 -> "Bredelar"
            920 -> "Helminghausen"
            921 -> "Günne"
            922 -> "Taxibus"
            923 -> "Bürgerbus"
            925 -> "Wippringsen"
            930 -> "Neuhaus Haus Bootz"
            933 -> "Oberbergheim"
            934 -> "Gartenstadt - Nordfriedhof"
            935 -> "Busbahnhof"
            944 -> "Haus Bräer"
            946 -> "Altendorf"
            947 -> "Strickherdicke"
            948 -> "Stadtbus Bahnhof"
            949 -> "Holtum"
            950 -> "Werl Paul-G. Schule"
            951 -> "Budberg"
            952 -> "Budberg"
            953 -> "Werl"
            955 -> "Büderich"
            957 -> "Arnsberg  A.Sauer-Schule"
            958 -> "Bentrop"
            965 -> "Schwefe"
            971 -> "Eikeloh"
            // The codes above 900 are the last ones handled; after 989 only 995 to 999 resolve.
            989 -> "Schnellbus"
            995 -> "Brilon Wald"
            996 -> "Skispringen Willingen"
            997 -> "Rattlar Schwalefeld"
            998 -> "Usseln"
            // 999 is the highest code handled; larger values, like every unlisted code, reach the
            // `else` branch and return null.
            999 -> "Skispringen Willingen"
            else -> null
        }
    }

}
