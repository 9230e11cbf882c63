package com.calmerel.app.data

/**
 * 本地菜品資料庫：每道菜的營養數據、過敏原、標籤及主要材料，可按 id 或名稱匹配。
 */
object DishCatalog {

    /**
     * Keys are lowercase condition codes and values are the Chinese display names; conditionLabel
     * reads this map when isEn is false, and its keys are the same six as conditionLabelsEn.
     */
    val conditionLabels = mapOf(
        "hypertension" to "高血壓",
        "diabetes" to "糖尿病",
        "heart" to "心臟病",
        "osteoporosis" to "骨質疏鬆",
        "sarcopenia" to "肌少症",
        "ckd" to "慢性腎病"
    )

    /**
     * English counterpart of conditionLabels with the same six keys, read by conditionLabel when
     * isEn is true; a code added to only one of the two maps is shown as the raw code in the other
     * language.
     */
    val conditionLabelsEn = mapOf(
        "hypertension" to "Hypertension",
        "diabetes" to "Diabetes",
        "heart" to "Heart Disease",
        "osteoporosis" to "Osteoporosis",
        "sarcopenia" to "Sarcopenia",
        "ckd" to "Chronic Kidney Disease"
    )

    /**
     * Each branch falls back to the code itself, so an unknown code is returned unchanged rather
     * than null; for example conditionLabel("ckd", true) gives "Chronic Kidney Disease", while
     * conditionLabel("gout", false) gives "gout". The elvis binds inside each branch, so the
     * fallback applies in both languages.
     */
    fun conditionLabel(code: String, isEn: Boolean): String =
        if (isEn) conditionLabelsEn[code] ?: code else conditionLabels[code] ?: code

    /**
     * Chinese names for allergen codes; the codes used in the allergens lists of allDishes (fish,
     * egg, gluten, soy, shellfish, sesame, dairy, nuts) are all keys here, and peanut is listed
     * although no dish uses it. Unlike conditions there is no lookup helper, so callers read the
     * map directly and handle a missing key themselves.
     */
    val allergenLabels = mapOf(
        "peanut" to "花生",
        "nuts" to "果仁",
        "sesame" to "芝麻",
        "fish" to "魚類",
        "shellfish" to "甲殼類",
        "egg" to "蛋類",
        "soy" to "大豆",
        "dairy" to "奶類",
        "gluten" to "麩質"
    )

    /**
     * English allergen names keyed by the same nine codes as allergenLabels; keep the two maps'
     * key sets identical when adding an allergen.
     */
    val allergenLabelsEn = mapOf(
        "peanut" to "Peanut",
        "nuts" to "Tree Nuts",
        "sesame" to "Sesame",
        "fish" to "Fish",
        "shellfish" to "Shellfish",
        "egg" to "Egg",
        "soy" to "Soy",
        "dairy" to "Dairy",
        "gluten" to "Gluten"
    )

    /**
     * Bundles eleven micronutrient values so dish() takes one argument instead of eleven; dish()
     * copies va, vc, vd and ve into vitaminA, C, D and E, vb1, vb2 and vb12 into vitaminB1, B2 and
     * B12, and mg, zn and p into magnesium, zinc and phosphorus. Every field defaults to 0.0, so a
     * field omitted from a preset is passed on as 0.0, not as unknown.
     */
    private data class Micro(
        val va: Double = 0.0,
        val vc: Double = 0.0,
        val vd: Double = 0.0,
        val ve: Double = 0.0,
        val vb1: Double = 0.0,
        val vb2: Double = 0.0,
        val vb12: Double = 0.0,
        val folate: Double = 0.0,
        val mg: Double = 0.0,
        val zn: Double = 0.0,
        val p: Double = 0.0
    )

    /**
     * The presets below are shared by many dishes, and dishes that differ use copy() to override
     * single fields while the rest come from the preset; for example mRice.copy(vb1 = 0.2, mg =
     * 80.0, p = 150.0) for brown rice keeps ve 0.1, vb2 0.02, folate 3.0 and zn 0.5 from mRice.
     * Being immutable data classes, copy() never alters the shared preset.
     */
    private val mRice = Micro(ve = 0.1, vb1 = 0.03, vb2 = 0.02, folate = 3.0, mg = 12.0, zn = 0.5, p = 43.0)
    /**
     * These presets must stay declared above allDishes: object properties initialise top to
     * bottom, and allDishes calls dish(), which reads m.va and the other fields, so a preset
     * declared later would still be null at that point.
     */
    private val mFish = Micro(va = 22.0, vc = 2.0, vd = 7.0, ve = 0.4, vb1 = 0.04, vb2 = 0.08, vb12 = 2.1, folate = 12.0, mg = 32.0, zn = 0.7, p = 210.0)
    private val mSalmon = Micro(va = 40.0, vd = 11.0, ve = 0.6, vb1 = 0.05, vb2 = 0.1, vb12 = 3.2, folate = 26.0, mg = 30.0, zn = 0.5, p = 240.0)
    private val mEgg = Micro(va = 150.0, vd = 2.0, ve = 1.0, vb1 = 0.07, vb2 = 0.42, vb12 = 0.9, folate = 44.0, mg = 12.0, zn = 1.2, p = 190.0)
    private val mChicken = Micro(va = 9.0, vd = 0.1, ve = 0.2, vb1 = 0.07, vb2 = 0.11, vb12 = 0.3, folate = 4.0, mg = 29.0, zn = 0.8, p = 220.0)
    private val mPork = Micro(va = 5.0, vd = 0.5, ve = 0.3, vb1 = 0.5, vb2 = 0.15, vb12 = 0.6, folate = 5.0, mg = 22.0, zn = 2.0, p = 200.0)
    /**
     * mBeef leaves va and vc at 0.0, so the beef dishes supply both through copy(), as in
     * mBeef.copy(va = 80.0, vc = 18.0) for beef with broccoli.
     */
    private val mBeef = Micro(vd = 0.1, ve = 0.4, vb1 = 0.05, vb2 = 0.14, vb12 = 1.8, folate = 8.0, mg = 24.0, zn = 4.5, p = 210.0)
    private val mTofu = Micro(vc = 0.2, ve = 0.4, vb1 = 0.08, vb2 = 0.05, folate = 15.0, mg = 58.0, zn = 0.8, p = 97.0)
    private val mVeg = Micro(va = 250.0, vc = 30.0, ve = 0.8, vb1 = 0.05, vb2 = 0.1, folate = 100.0, mg = 30.0, zn = 0.4, p = 50.0)
    private val mMilk = Micro(va = 60.0, vc = 1.0, vd = 1.2, ve = 0.05, vb1 = 0.04, vb2 = 0.18, vb12 = 0.5, folate = 5.0, mg = 11.0, zn = 0.4, p = 95.0)
    private val mFruit = Micro(va = 30.0, vc = 30.0, ve = 0.4, vb1 = 0.04, vb2 = 0.04, folate = 20.0, mg = 15.0, zn = 0.2, p = 20.0)
    private val mLegume = Micro(ve = 0.5, vb1 = 0.2, vb2 = 0.1, folate = 100.0, mg = 50.0, zn = 1.5, p = 150.0)
    private val mNut = Micro(vc = 0.5, ve = 2.5, vb1 = 0.2, vb2 = 0.1, folate = 25.0, mg = 60.0, zn = 1.5, p = 150.0)

    /**
     * Builds one FoodItem with category fixed to "dish", mapping short parameter names to
     * FoodItem's fields (zh to nameZh, zone to defaultZone, protein to proteinG and so on, gi to
     * giLevel, hard to isHardFood, serving to servingGrams) and spreading m into the eleven
     * vitamin and mineral fields.
     * The eleven numeric nutrient parameters are all Double and passed positionally, so
     * swapping two of them still compiles; their order is kcal, protein, carbs, fat, satFat,
     * fiber, sugar, sodium, calcium, iron, potassium.
     */
    private fun dish(
        id: String,
        zh: String,
        en: String,
        zone: String,
        kcal: Double,
        protein: Double,
        carbs: Double,
        fat: Double,
        satFat: Double,
        fiber: Double,
        sugar: Double,
        sodium: Double,
        calcium: Double,
        iron: Double,
        potassium: Double,
        gi: String,
        serving: Double,
        m: Micro,
        hard: Boolean = false,
        allergens: List<String> = emptyList(),
        tags: List<String> = emptyList(),
        components: List<String> = emptyList()
    ): FoodItem = FoodItem(
        id = id, nameZh = zh, nameEn = en, category = "dish", defaultZone = zone,
        kcal = kcal, proteinG = protein, carbsG = carbs, fatG = fat, satFatG = satFat,
        fiberG = fiber, sugarG = sugar, sodiumMg = sodium, calciumMg = calcium, ironMg = iron,
        potassiumMg = potassium, giLevel = gi, servingGrams = serving, isHardFood = hard,
        allergens = allergens, tags = tags, components = components,
        vitaminAUg = m.va, vitaminCMg = m.vc, vitaminDUg = m.vd, vitaminEMg = m.ve,
        vitaminB1Mg = m.vb1, vitaminB2Mg = m.vb2, vitaminB12Ug = m.vb12,
        folateUg = m.folate, magnesiumMg = m.mg, zincMg = m.zn, phosphorusMg = m.p
    )

    /**
     * Built once when the object is first used; order matters because findMatch returns the first
     * name hit and compactPromptReference lists dishes in this order. Reading the white rice row
     * by position gives kcal 130.0, protein 2.6, carbs 28.2, fat 0.3, satFat 0.1, fiber 0.3, sugar
     * 0.1, sodium 1.0, calcium 3.0, iron 0.2, potassium 30.0, gi "high", serving 150.0. The
     * section headings are only comments: zone comes from each row's fourth argument, so
     * dish_pepper_beef under the last heading has zone "protein" and dish_mixed_stirfry has
     * "vegetable". gi uses "high", "medium" or "low", and hard is true only where a row sets it.
     */
    val allDishes: List<FoodItem> = listOf(
        // ── 主食 staple ───────────────────────────────────────────────────────
        dish("dish_white_rice", "白飯", "Steamed rice", "staple", 130.0, 2.6, 28.2, 0.3, 0.1, 0.3, 0.1, 1.0, 3.0, 0.2, 30.0, "high", 150.0, mRice, tags = listOf("soft"), components = listOf("白米", "水")),
        dish("dish_brown_rice", "糙米飯", "Brown rice", "staple", 112.0, 2.7, 23.0, 0.9, 0.2, 1.8, 0.4, 4.0, 10.0, 0.5, 150.0, "medium", 150.0, mRice.copy(vb1 = 0.2, mg = 80.0, p = 150.0), tags = listOf("soft", "high_fiber"), components = listOf("糙米", "水")),
        dish("dish_congee", "白粥", "Plain congee", "staple", 46.0, 1.1, 9.8, 0.2, 0.04, 0.3, 0.1, 2.0, 4.0, 0.1, 20.0, "high", 250.0, mRice, tags = listOf("soft", "low_sodium"), components = listOf("白米", "水")),
        dish("dish_fish_congee", "魚片粥", "Fish congee", "staple", 58.0, 4.8, 9.5, 1.2, 0.3, 0.3, 0.2, 180.0, 22.0, 0.5, 110.0, "low", 250.0, mFish, allergens = listOf("fish"), tags = listOf("soft"), components = listOf("白米", "鱸魚", "薑絲")),
        dish("dish_pork_congee", "瘦肉粥", "Lean pork congee", "staple", 76.0, 5.5, 10.0, 2.0, 0.7, 0.3, 0.2, 220.0, 18.0, 0.7, 120.0, "low", 250.0, mPork, tags = listOf("soft", "high_protein"), components = listOf("白米", "瘦肉", "水")),
        dish("dish_pumpkin_congee", "南瓜小米粥", "Pumpkin millet congee", "staple", 66.0, 2.2, 13.0, 0.8, 0.1, 1.2, 3.0, 60.0, 30.0, 0.7, 180.0, "medium", 250.0, mRice.copy(va = 170.0, vc = 4.0), tags = listOf("soft"), components = listOf("南瓜", "小米", "水")),
        dish("dish_tomato_egg_noodle", "番茄雞蛋麵", "Tomato egg noodles", "staple", 130.0, 6.0, 19.0, 3.5, 1.0, 1.5, 3.0, 400.0, 50.0, 1.2, 180.0, "high", 300.0, mEgg, allergens = listOf("egg", "gluten"), tags = listOf("soft"), components = listOf("麵條", "番茄", "雞蛋")),
        dish("dish_sweet_potato", "蒸番薯", "Steamed sweet potato", "staple", 90.0, 1.7, 21.0, 0.2, 0.05, 3.0, 5.5, 35.0, 30.0, 0.6, 330.0, "medium", 150.0, mRice.copy(va = 700.0, vc = 18.0), tags = listOf("soft", "high_fiber"), components = listOf("番薯")),
        dish("dish_quinoa_rice", "藜麥飯", "Quinoa rice", "staple", 125.0, 4.5, 23.0, 2.0, 0.3, 3.0, 1.0, 40.0, 30.0, 1.6, 250.0, "low", 150.0, mRice.copy(mg = 70.0, zn = 1.1), tags = listOf("soft", "high_fiber", "high_protein"), components = listOf("藜麥", "白米")),
        dish("dish_veg_noodle", "雜菜湯麵", "Vegetable noodle soup", "staple", 105.0, 4.5, 18.0, 2.5, 0.8, 2.0, 2.0, 480.0, 35.0, 1.2, 160.0, "high", 300.0, mVeg, allergens = listOf("gluten"), tags = listOf("soft"), components = listOf("麵條", "菜心", "甘筍")),
        dish("dish_oat_porridge", "燕麥粥", "Oat porridge", "staple", 85.0, 3.5, 15.0, 1.5, 0.3, 1.8, 3.0, 60.0, 70.0, 1.2, 180.0, "low", 250.0, mMilk.copy(vb1 = 0.15), allergens = listOf("gluten"), tags = listOf("soft", "high_fiber"), components = listOf("燕麥", "水")),
        dish("dish_rice_noodle_soup", "米粉湯", "Rice noodle soup", "staple", 110.0, 3.5, 22.0, 1.0, 0.3, 1.0, 1.0, 350.0, 20.0, 0.6, 80.0, "high", 300.0, mRice, tags = listOf("soft"), components = listOf("米粉", "上湯", "蔥")),

        // ── 蛋白質 protein ───────────────────────────────────────────────────
        dish("dish_steamed_fish", "清蒸鱸魚", "Steamed sea bass", "protein", 105.0, 19.0, 1.0, 2.8, 0.6, 0.2, 0.5, 280.0, 40.0, 0.8, 360.0, "low", 100.0, mFish, allergens = listOf("fish", "soy"), tags = listOf("high_protein", "soft"), components = listOf("鱸魚", "薑", "蔥", "豉油")),
        dish("dish_steamed_egg", "蒸水蛋", "Steamed egg custard", "protein", 90.0, 7.5, 2.0, 5.5, 1.7, 0.0, 0.5, 160.0, 35.0, 0.8, 110.0, "low", 100.0, mEgg, allergens = listOf("egg", "soy"), tags = listOf("high_protein", "soft"), components = listOf("雞蛋", "水", "豉油")),
        dish("dish_tomato_egg", "番茄炒蛋", "Tomato scrambled eggs", "protein", 110.0, 6.5, 5.0, 7.0, 1.8, 1.0, 3.5, 210.0, 35.0, 1.0, 220.0, "low", 120.0, mEgg.copy(va = 120.0, vc = 10.0), allergens = listOf("egg"), tags = listOf("soft", "high_protein"), components = listOf("番茄", "雞蛋")),
        dish("dish_steamed_tofu", "蒸豆腐", "Steamed tofu", "protein", 80.0, 8.0, 2.5, 4.5, 0.7, 0.4, 0.8, 220.0, 300.0, 1.8, 130.0, "low", 100.0, mTofu, allergens = listOf("soy"), tags = listOf("high_protein", "high_calcium", "soft"), components = listOf("豆腐", "蔥", "豉油")),
        dish("dish_steamed_chicken", "蒸雞胸", "Steamed chicken breast", "protein", 150.0, 28.0, 1.0, 3.0, 0.8, 0.0, 0.5, 150.0, 15.0, 1.0, 270.0, "low", 100.0, mChicken, tags = listOf("high_protein", "soft"), components = listOf("雞胸肉", "薑")),
        dish("dish_pork_patty", "梅菜蒸肉餅", "Steamed pork patty with preserved veg", "protein", 235.0, 16.0, 6.0, 17.0, 6.0, 0.8, 2.0, 650.0, 25.0, 1.2, 300.0, "low", 100.0, mPork, allergens = listOf("soy", "gluten"), tags = listOf("high_sodium", "high_fat", "soft"), components = listOf("豬肉", "梅菜", "豉油")),
        dish("dish_shrimp_egg", "蝦仁炒蛋", "Shrimp scrambled eggs", "protein", 125.0, 13.0, 2.0, 8.0, 2.0, 0.0, 1.0, 280.0, 60.0, 1.2, 220.0, "low", 100.0, mEgg.copy(zn = 1.5), allergens = listOf("shellfish", "egg"), tags = listOf("high_protein", "soft"), components = listOf("蝦仁", "雞蛋")),
        dish("dish_salmon", "蒸三文魚", "Steamed salmon", "protein", 195.0, 19.0, 1.0, 12.0, 2.8, 0.0, 0.3, 120.0, 12.0, 0.4, 350.0, "low", 100.0, mSalmon, allergens = listOf("fish"), tags = listOf("high_protein", "soft", "omega3"), components = listOf("三文魚", "檸檬")),
        dish("dish_braised_tofu", "紅燒豆腐", "Braised tofu", "protein", 135.0, 10.0, 6.0, 8.0, 1.2, 1.0, 3.0, 520.0, 220.0, 2.0, 160.0, "low", 100.0, mTofu, allergens = listOf("soy", "gluten"), tags = listOf("high_sodium", "high_calcium", "soft"), components = listOf("豆腐", "豉油", "蔥")),
        dish("dish_soy_chicken_wings", "滷水雞翼", "Soy sauce chicken wings", "protein", 210.0, 19.0, 3.0, 13.0, 4.0, 0.0, 2.0, 700.0, 18.0, 1.2, 250.0, "low", 80.0, mChicken, hard = true, allergens = listOf("soy", "gluten"), tags = listOf("high_sodium", "high_protein"), components = listOf("雞翼", "滷水汁")),
        dish("dish_beef_broccoli", "西蘭花炒牛肉", "Beef with broccoli", "protein", 160.0, 16.0, 6.0, 8.0, 2.5, 2.0, 2.5, 360.0, 45.0, 2.0, 350.0, "low", 100.0, mBeef.copy(va = 80.0, vc = 18.0), hard = true, allergens = listOf("soy", "gluten", "shellfish"), tags = listOf("high_protein"), components = listOf("牛肉", "西蘭花", "蠔油")),
        dish("dish_fish_tofu", "魚肉釀豆腐", "Fish-stuffed tofu", "protein", 120.0, 12.0, 4.0, 6.0, 1.0, 0.5, 1.0, 300.0, 180.0, 1.2, 200.0, "low", 100.0, mFish, allergens = listOf("fish", "soy"), tags = listOf("high_protein", "high_calcium", "soft"), components = listOf("魚肉", "豆腐", "蔥")),
        dish("dish_salted_fish_pork", "鹹魚蒸肉餅", "Salted fish pork patty", "protein", 250.0, 18.0, 2.0, 18.0, 6.5, 0.0, 1.0, 1200.0, 30.0, 1.4, 310.0, "low", 80.0, mPork.copy(vd = 3.0), allergens = listOf("fish", "soy"), tags = listOf("very_high_sodium", "high_fat"), components = listOf("豬肉", "鹹魚", "豉油")),
        dish("dish_sardine_tomato", "番茄沙丁魚", "Sardines with tomato", "protein", 140.0, 15.0, 4.0, 7.0, 1.2, 1.0, 3.5, 380.0, 250.0, 2.2, 320.0, "low", 100.0, mFish.copy(vd = 5.0), hard = true, allergens = listOf("fish"), tags = listOf("high_protein", "high_calcium", "high_sodium"), components = listOf("沙丁魚", "番茄")),
        dish("dish_chicken_mushroom", "冬菇蒸雞", "Steamed chicken with mushrooms", "protein", 155.0, 18.0, 4.0, 7.0, 2.0, 1.2, 1.5, 330.0, 25.0, 1.1, 300.0, "low", 100.0, mChicken.copy(vd = 0.3), allergens = listOf("soy", "gluten"), tags = listOf("high_protein", "soft"), components = listOf("雞肉", "冬菇", "薑")),
        dish("dish_minced_pork", "蒸肉餅", "Steamed minced pork", "protein", 200.0, 17.0, 4.0, 13.0, 4.5, 0.2, 1.0, 450.0, 20.0, 1.1, 280.0, "low", 100.0, mPork, allergens = listOf("soy", "gluten"), tags = listOf("high_protein", "soft"), components = listOf("豬肉", "豉油", "蔥")),

        // ── 蔬菜 vegetable ───────────────────────────────────────────────────
        dish("dish_garlic_choy", "蒜蓉炒菜心", "Garlic choy sum", "vegetable", 55.0, 2.0, 3.0, 4.0, 0.6, 1.8, 1.0, 180.0, 110.0, 1.4, 310.0, "low", 100.0, mVeg, allergens = listOf("soy"), tags = listOf("soft", "high_fiber", "high_calcium"), components = listOf("菜心", "蒜蓉", "植物油")),
        dish("dish_broccoli_garlic", "蒜蓉西蘭花", "Garlic broccoli", "vegetable", 60.0, 3.0, 6.0, 3.5, 0.5, 2.8, 2.0, 160.0, 50.0, 0.8, 320.0, "low", 100.0, mVeg.copy(vc = 50.0), hard = true, tags = listOf("high_fiber"), components = listOf("西蘭花", "蒜蓉")),
        dish("dish_spinach_soup", "上湯菠菜", "Spinach in broth", "vegetable", 45.0, 2.8, 3.5, 2.5, 0.4, 2.3, 0.8, 200.0, 100.0, 2.6, 560.0, "low", 100.0, mVeg.copy(va = 400.0, folate = 160.0, mg = 70.0), tags = listOf("soft", "high_fiber", "high_calcium"), components = listOf("菠菜", "上湯")),
        dish("dish_water_spinach", "蒜蓉通菜", "Garlic water spinach", "vegetable", 50.0, 2.6, 3.0, 3.5, 0.5, 2.2, 1.0, 190.0, 100.0, 2.2, 320.0, "low", 100.0, mVeg, allergens = listOf("soy"), tags = listOf("soft", "high_fiber"), components = listOf("通菜", "蒜蓉")),
        dish("dish_winter_melon", "蝦米燴冬瓜", "Winter melon with dried shrimp", "vegetable", 38.0, 1.5, 4.0, 1.8, 0.3, 1.0, 1.8, 240.0, 30.0, 0.4, 120.0, "low", 150.0, mVeg.copy(va = 20.0), allergens = listOf("shellfish"), tags = listOf("soft"), components = listOf("冬瓜", "蝦米")),
        dish("dish_mixed_veg", "雜菜煲", "Mixed vegetable casserole", "vegetable", 55.0, 2.8, 6.0, 2.6, 0.4, 2.0, 2.5, 260.0, 75.0, 1.2, 300.0, "low", 150.0, mVeg, allergens = listOf("soy"), tags = listOf("soft", "high_fiber"), components = listOf("白菜", "甘筍", "冬菇")),
        dish("dish_steamed_pumpkin", "蒸南瓜", "Steamed pumpkin", "vegetable", 35.0, 1.2, 7.0, 0.2, 0.05, 1.5, 3.2, 20.0, 25.0, 0.8, 340.0, "high", 100.0, mVeg.copy(va = 500.0, vc = 8.0), tags = listOf("soft"), components = listOf("南瓜")),
        dish("dish_okra", "白灼秋葵", "Blanched okra", "vegetable", 40.0, 2.0, 7.0, 0.5, 0.1, 3.2, 1.6, 100.0, 85.0, 0.6, 300.0, "low", 100.0, mVeg, hard = true, allergens = listOf("soy"), tags = listOf("high_fiber", "high_calcium"), components = listOf("秋葵", "豉油")),
        dish("dish_cucumber", "涼拌青瓜", "Chilled cucumber", "vegetable", 35.0, 1.0, 5.0, 1.2, 0.2, 1.2, 2.0, 300.0, 20.0, 0.5, 130.0, "low", 80.0, mVeg, hard = true, allergens = listOf("sesame"), components = listOf("青瓜", "醋", "麻油")),
        dish("dish_eggplant", "蒜蓉茄子", "Garlic eggplant", "vegetable", 80.0, 1.3, 7.0, 5.5, 0.8, 2.8, 3.0, 280.0, 15.0, 0.4, 230.0, "low", 100.0, mVeg, allergens = listOf("soy"), tags = listOf("soft", "high_fiber"), components = listOf("茄子", "蒜蓉", "豉油")),
        dish("dish_mushroom_veg", "雜菇燴菜", "Mushroom vegetable stew", "vegetable", 48.0, 2.4, 5.5, 2.0, 0.3, 1.8, 1.5, 210.0, 35.0, 0.8, 280.0, "low", 100.0, mVeg, allergens = listOf("soy"), tags = listOf("soft", "high_fiber"), components = listOf("蘑菇", "菜心", "上湯")),
        dish("dish_carrot_corn", "紅蘿蔔粟米粒", "Carrot and sweetcorn", "vegetable", 68.0, 2.2, 12.0, 2.0, 0.3, 2.8, 4.0, 130.0, 30.0, 0.6, 280.0, "medium", 100.0, mVeg.copy(va = 800.0), hard = true, tags = listOf("high_fiber"), components = listOf("紅蘿蔔", "粟米", "青豆")),

        // ── 水果 / 奶製品 / 豆製品 other ─────────────────────────────────────
        dish("dish_fruit_plate", "水果拼盤", "Fruit plate", "other", 55.0, 0.8, 13.0, 0.2, 0.03, 2.0, 10.0, 5.0, 20.0, 0.3, 200.0, "medium", 150.0, mFruit, tags = listOf("soft", "high_fiber"), components = listOf("蘋果", "橙", "木瓜")),
        dish("dish_papaya", "木瓜（切件）", "Papaya pieces", "other", 45.0, 0.5, 11.0, 0.3, 0.1, 1.7, 8.0, 8.0, 20.0, 0.3, 180.0, "low", 150.0, mFruit.copy(va = 47.0, vc = 61.0), tags = listOf("soft"), components = listOf("木瓜")),
        dish("dish_yogurt_cup", "乳酪杯", "Yoghurt cup", "other", 85.0, 5.5, 9.0, 3.0, 1.6, 0.8, 8.0, 55.0, 160.0, 0.2, 220.0, "low", 150.0, mMilk, allergens = listOf("dairy"), tags = listOf("soft", "high_calcium"), components = listOf("原味乳酪", "水果")),
        dish("dish_tofu_dessert", "豆腐花（少糖）", "Tofu pudding", "other", 55.0, 3.2, 8.5, 0.6, 0.1, 0.3, 5.5, 20.0, 85.0, 0.6, 90.0, "medium", 150.0, mTofu, allergens = listOf("soy"), tags = listOf("soft", "high_calcium"), components = listOf("嫩豆腐", "糖水")),
        dish("dish_red_bean_soup", "紅豆沙（少糖）", "Red bean soup", "other", 150.0, 4.0, 30.0, 1.0, 0.2, 3.0, 18.0, 40.0, 30.0, 1.5, 250.0, "high", 200.0, mLegume, tags = listOf("soft", "high_sugar"), components = listOf("紅豆", "水", "糖")),
        dish("dish_walnut_soup", "合桃糊", "Walnut paste soup", "other", 150.0, 4.0, 20.0, 6.0, 1.0, 2.0, 12.0, 45.0, 120.0, 2.2, 170.0, "high", 200.0, mNut, allergens = listOf("nuts", "dairy"), tags = listOf("soft", "high_sugar", "high_calcium"), components = listOf("合桃", "奶", "糖")),
        dish("dish_lowfat_milk", "低脂牛奶", "Low-fat milk", "other", 42.0, 3.4, 5.0, 0.9, 0.6, 0.0, 5.0, 44.0, 120.0, 0.1, 150.0, "low", 250.0, mMilk, allergens = listOf("dairy"), tags = listOf("soft", "high_calcium"), components = listOf("低脂牛奶")),
        dish("dish_banana", "香蕉（切件）", "Banana pieces", "other", 89.0, 1.1, 22.8, 0.3, 0.1, 2.6, 12.2, 1.0, 5.0, 0.3, 358.0, "medium", 120.0, mFruit, tags = listOf("soft", "high_potassium"), components = listOf("香蕉")),
        dish("dish_soy_milk", "無糖豆漿", "Unsweetened soy milk", "other", 31.0, 3.0, 1.8, 1.6, 0.2, 0.6, 0.5, 4.0, 25.0, 0.6, 117.0, "low", 250.0, mTofu, allergens = listOf("soy"), tags = listOf("soft", "low_sodium"), components = listOf("黃豆", "水")),
        dish("dish_oat_milk", "燕麥牛奶", "Oat milk porridge", "other", 90.0, 4.5, 13.0, 2.5, 0.6, 1.5, 4.0, 50.0, 140.0, 1.0, 200.0, "low", 250.0, mMilk.copy(vb1 = 0.12), allergens = listOf("dairy", "gluten"), tags = listOf("soft", "high_calcium"), components = listOf("燕麥", "低脂牛奶")),
        dish("dish_pepper_beef", "青椒炒牛肉", "Pepper beef stir-fry", "protein", 165.0, 15.0, 6.0, 9.0, 2.8, 1.8, 2.5, 360.0, 25.0, 2.1, 320.0, "low", 100.0, mBeef.copy(va = 60.0, vc = 22.0), allergens = listOf("soy", "gluten", "shellfish"), tags = listOf("high_protein"), components = listOf("青椒", "牛肉", "洋蔥", "蠔油")),
        dish("dish_minced_pork_tofu", "肉碎蒸豆腐", "Steamed tofu with minced pork", "protein", 125.0, 11.0, 3.0, 7.5, 2.5, 0.6, 1.0, 380.0, 220.0, 1.5, 180.0, "low", 100.0, mPork.copy(vc = 0.2), allergens = listOf("soy", "gluten"), tags = listOf("high_protein", "high_calcium", "soft"), components = listOf("豆腐", "豬肉碎", "蔥")),
        dish("dish_mixed_stirfry", "雜菜炒肉片", "Mixed vegetables with pork", "vegetable", 115.0, 9.0, 7.0, 6.0, 1.8, 2.2, 3.0, 300.0, 45.0, 1.3, 300.0, "low", 120.0, mPork.copy(va = 180.0, vc = 25.0), allergens = listOf("soy", "gluten"), tags = listOf("high_fiber"), components = listOf("瘦肉", "青椒", "甘筍", "椰菜")),
        dish("dish_tomato_beef", "番茄牛肉", "Tomato beef", "protein", 145.0, 14.0, 7.0, 7.0, 2.5, 1.1, 4.0, 320.0, 30.0, 2.0, 330.0, "low", 100.0, mBeef.copy(va = 45.0, vc = 12.0), allergens = listOf("soy", "gluten"), tags = listOf("high_protein"), components = listOf("番茄", "牛肉", "洋蔥"))
    )

    /**
     * Declared after allDishes so that list is already built when this runs; moved above it,
     * allDishes would still be null here. associateBy keeps the last dish for a repeated id, so
     * ids in allDishes must stay unique or earlier entries become unreachable by id.
     */
    val byId: Map<String, FoodItem> = allDishes.associateBy { it.id }

    /**
     * Resolves a dish by id first and then by name, returning null when neither matches; matching
     * is exact after trimming, with no partial or fuzzy comparison.
     */
    fun findMatch(matchedId: String?, nameZh: String?): FoodItem? {
        // A null, empty or whitespace-only id skips the id lookup instead of probing byId with a
        // blank key.
        if (!matchedId.isNullOrBlank()) {
            // The id is trimmed before lookup, so " dish_congee " finds dish_congee; an unknown id
            // does not return null here but falls through to the name match.
            byId[matchedId.trim()]?.let { return it }
        }
        // A null name becomes "" through orEmpty, so null and blank names are handled by the same
        // check below.
        val clean = nameZh?.trim().orEmpty()
        // Reached only when the id was missing or not found, so findMatch(null, "  ") and
        // findMatch("dish_unknown", null) both return null.
        if (clean.isEmpty()) return null
        // nameZh must match exactly, while nameEn ignores case; for example findMatch("x",
        // "steamed RICE") returns dish_white_rice, but "白飯一碗" returns null because it is not equal
        // to "白飯". The name is compared both ways, so a Chinese or English name works with either
        // argument.
        return allDishes.firstOrNull { it.nameZh == clean || it.nameEn.equals(clean, ignoreCase = true) }
    }

    /**
     * Returns every dish as id:nameZh joined by the ideographic comma "、", for example
     * "dish_white_rice:白飯、dish_brown_rice:糙米飯、…", in allDishes order. The string is rebuilt on
     * each call, and the ids in it are the same keys byId and findMatch accept.
     */
    fun compactPromptReference(): String =
        allDishes.joinToString("、") { "${it.id}:${it.nameZh}" }
}
