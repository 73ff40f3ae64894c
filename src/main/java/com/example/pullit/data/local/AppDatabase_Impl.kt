/*
 * Room database class for five tables: recipes, cookbooks, meal_plan_items, grocery_items and
 * cooking_logs. Its open delegate creates those tables in a new file and drops them on a
 * destructive reset. Each time the database opens, it starts change tracking. It also compares
 * every live table against a column map of the expected layout and rejects the file at the first
 * mismatch. The invalidation tracker and clearAllTables cover the same five table names, and the
 * five DAO accessors hand out lazily built instances that all receive this database. No automatic
 * migrations or migration specs are registered.
 */
package com.example.pullit.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Silences cast, unchecked-cast and deprecation warnings for the whole class so the overrides
 * below compile without noise.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's lazy defaults to synchronized mode, so concurrent first calls still produce a single
   * RecipeDao_Impl, and it is built only when recipeDao() is first called.
   */
  private val _recipeDao: Lazy<RecipeDao> = lazy {
    RecipeDao_Impl(this)
  }

  /**
   * Same pattern as the recipe DAO; each lazy is independent, so using one DAO never constructs
   * the others.
   */
  private val _cookbookDao: Lazy<CookbookDao> = lazy {
    CookbookDao_Impl(this)
  }

  private val _mealPlanDao: Lazy<MealPlanDao> = lazy {
    MealPlanDao_Impl(this)
  }

  private val _groceryDao: Lazy<GroceryDao> = lazy {
    GroceryDao_Impl(this)
  }

  /**
   * The last of the five lazily built DAOs; all of them get this database instance as their only
   * constructor argument.
   */
  private val _cookingLogDao: Lazy<CookingLogDao> = lazy {
    CookingLogDao_Impl(this)
  }

  /**
   * The first constructor argument, 7, is the schema version. The first string must equal the
   * identity hash that createAllTables writes into room_master_table; Room compares the stored
   * value with this one when it opens an existing file.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7,
        "64c54b1b63b150308ea88fd58f25cd6d", "25f5f28bb0de9998c632623906d23dc1") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column names, types and NOT NULL flags here must agree exactly with the recipes column
        // map in onValidateSchema. Changing one without the other makes validation fail on the
        // next open. IF NOT EXISTS leaves an existing table and its rows untouched.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recipes` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `imageUrl` TEXT, `videoUrl` TEXT, `desc` TEXT, `cookTime` TEXT, `calories` TEXT, `servings` INTEGER NOT NULL, `nutritionJson` TEXT, `ingredientsJson` TEXT, `stepsJson` TEXT, `sourceUrl` TEXT, `transcription` TEXT, `labelsJson` TEXT, `createdAt` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL, `favorited` INTEGER NOT NULL, `cookbookIdsJson` TEXT, `coverImagePath` TEXT, `galleryUrlsJson` TEXT, `originalText` TEXT, `originalImagePath` TEXT, `originalImagePathsJson` TEXT, `groupId` TEXT, `ownerUserId` TEXT, `forkedFromRecipeId` TEXT, `needsSync` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Only id and title are required text; recipeIdsJson and tagsJson may be null, while
        // sortOrder, needsSync and updatedAt must always be present.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cookbooks` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `recipeIdsJson` TEXT, `tagsJson` TEXT, `ownerUserId` TEXT, `sortOrder` INTEGER NOT NULL, `needsSync` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Here recipeId and date are nullable, unlike cooking_logs.recipeId below, so a meal plan
        // entry can exist without a recipe.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `meal_plan_items` (`id` TEXT NOT NULL, `recipeId` TEXT, `note` TEXT, `servings` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL, `date` INTEGER, `mealType` TEXT, `calendarEventId` TEXT, `groupId` TEXT, `createdByUserId` TEXT, `needsSync` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `grocery_items` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `amount` TEXT NOT NULL, `checked` INTEGER NOT NULL, `category` TEXT, `fromRecipesJson` TEXT, `groupId` TEXT, `createdByUserId` TEXT, `needsSync` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // None of the five tables declares a foreign key or index, which is why every validation
        // set below is empty.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cooking_logs` (`id` TEXT NOT NULL, `userId` TEXT, `recipeId` TEXT NOT NULL, `note` TEXT, `nextReminder` TEXT, `ratingRaw` TEXT, `actualMinutes` INTEGER, `actualServings` INTEGER, `cookedAt` INTEGER NOT NULL, `photoPathsJson` TEXT, `localPhotosJson` TEXT, `needsSync` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Keeps the identity hash in a bookkeeping table that dropAllTables never touches.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps exactly one row, so running createAllTables
        // again overwrites the hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '64c54b1b63b150308ea88fd58f25cd6d')")
      }

      // Removes only the five entity tables, in any order, because no foreign keys link them; IF
      // EXISTS lets this run on a partly created file without error.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `recipes`")
        connection.execSQL("DROP TABLE IF EXISTS `cookbooks`")
        connection.execSQL("DROP TABLE IF EXISTS `meal_plan_items`")
        connection.execSQL("DROP TABLE IF EXISTS `grocery_items`")
        connection.execSQL("DROP TABLE IF EXISTS `cooking_logs`")
      }

      // Nothing runs after table creation, so a new database starts with all five tables empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, not only the first, so observers of the five tables get change
      // notifications for the lifetime of each connection.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step so that FTS sync triggers cannot fire while tables are
      // altered.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No post-migration work; schema validation still follows, so a migration that leaves a
      // wrong column is caught there.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in turn, this builds the expected TableInfo and compares it by equality
      // with what read() finds in the open file. It returns at the first mismatch, so later tables
      // are not checked. For example, if only cooking_logs lacked localPhotosJson, the first four
      // tables would pass and the failure message would name cooking_logs.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsRecipes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are the name, SQL type, notNull, primary-key position, default value and
        // origin. id has position 1 as the first and only key column, 0 marks a column outside the
        // key, and null means no DEFAULT clause.
        _columnsRecipes.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("videoUrl", TableInfo.Column("videoUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("desc", TableInfo.Column("desc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("cookTime", TableInfo.Column("cookTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("calories", TableInfo.Column("calories", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull true here matches the NOT NULL in the CREATE statement; a mismatch in either
        // flag or type fails the equality check.
        _columnsRecipes.put("servings", TableInfo.Column("servings", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("nutritionJson", TableInfo.Column("nutritionJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("ingredientsJson", TableInfo.Column("ingredientsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("stepsJson", TableInfo.Column("stepsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("sourceUrl", TableInfo.Column("sourceUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("transcription", TableInfo.Column("transcription", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("labelsJson", TableInfo.Column("labelsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("favorited", TableInfo.Column("favorited", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("cookbookIdsJson", TableInfo.Column("cookbookIdsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("coverImagePath", TableInfo.Column("coverImagePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("galleryUrlsJson", TableInfo.Column("galleryUrlsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("originalText", TableInfo.Column("originalText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("originalImagePath", TableInfo.Column("originalImagePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("originalImagePathsJson", TableInfo.Column("originalImagePathsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("groupId", TableInfo.Column("groupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("ownerUserId", TableInfo.Column("ownerUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("forkedFromRecipeId", TableInfo.Column("forkedFromRecipeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("needsSync", TableInfo.Column("needsSync", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecipes.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty expected sets mean the live table must also have no foreign keys or indices;
        // adding an index in SQL alone would make validation fail.
        val _foreignKeysRecipes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecipes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecipes: TableInfo = TableInfo("recipes", _columnsRecipes, _foreignKeysRecipes,
            _indicesRecipes)
        // Reads the table's current columns, foreign keys and indices from the open connection so
        // they can be compared with the expected layout above.
        val _existingRecipes: TableInfo = read(connection, "recipes")
        // Equality compares the column maps, foreign keys and indices as a whole, so one differing
        // column is enough to reject the table.
        if (!_infoRecipes.equals(_existingRecipes)) {
          // A false result stops Room from opening the database. The message names the table and
          // its model class, then prints the Expected and Found layouts one after the other.
          return RoomOpenDelegate.ValidationResult(false, """
              |recipes(com.example.pullit.data.model.Recipe).
              | Expected:
              |""".trimMargin() + _infoRecipes + """
              |
              | Found:
              |""".trimMargin() + _existingRecipes)
        }
        // cookbooks layout; sortOrder is required, and recipeIdsJson and tagsJson may be null.
        val _columnsCookbooks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCookbooks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCookbooks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCookbooks.put("recipeIdsJson", TableInfo.Column("recipeIdsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCookbooks.put("tagsJson", TableInfo.Column("tagsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCookbooks.put("ownerUserId", TableInfo.Column("ownerUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCookbooks.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCookbooks.put("needsSync", TableInfo.Column("needsSync", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCookbooks.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCookbooks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCookbooks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCookbooks: TableInfo = TableInfo("cookbooks", _columnsCookbooks,
            _foreignKeysCookbooks, _indicesCookbooks)
        // Same comparison as for recipes; returning here skips the remaining three tables.
        val _existingCookbooks: TableInfo = read(connection, "cookbooks")
        if (!_infoCookbooks.equals(_existingCookbooks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cookbooks(com.example.pullit.data.model.Cookbook).
              | Expected:
              |""".trimMargin() + _infoCookbooks + """
              |
              | Found:
              |""".trimMargin() + _existingCookbooks)
        }
        // meal_plan_items layout; date is a nullable INTEGER and recipeId is a nullable TEXT,
        // matching the CREATE statement.
        val _columnsMealPlanItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMealPlanItems.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealPlanItems.put("recipeId", TableInfo.Column("recipeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealPlanItems.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealPlanItems.put("servings", TableInfo.Column("servings", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealPlanItems.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealPlanItems.put("date", TableInfo.Column("date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealPlanItems.put("mealType", TableInfo.Column("mealType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealPlanItems.put("calendarEventId", TableInfo.Column("calendarEventId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealPlanItems.put("groupId", TableInfo.Column("groupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealPlanItems.put("createdByUserId", TableInfo.Column("createdByUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealPlanItems.put("needsSync", TableInfo.Column("needsSync", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMealPlanItems.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMealPlanItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMealPlanItems: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMealPlanItems: TableInfo = TableInfo("meal_plan_items", _columnsMealPlanItems,
            _foreignKeysMealPlanItems, _indicesMealPlanItems)
        val _existingMealPlanItems: TableInfo = read(connection, "meal_plan_items")
        if (!_infoMealPlanItems.equals(_existingMealPlanItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |meal_plan_items(com.example.pullit.data.model.MealPlanItem).
              | Expected:
              |""".trimMargin() + _infoMealPlanItems + """
              |
              | Found:
              |""".trimMargin() + _existingMealPlanItems)
        }
        // grocery_items layout; name, amount and checked are required, and category and
        // fromRecipesJson may be null.
        val _columnsGroceryItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroceryItems.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("amount", TableInfo.Column("amount", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("checked", TableInfo.Column("checked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("category", TableInfo.Column("category", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("fromRecipesJson", TableInfo.Column("fromRecipesJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("groupId", TableInfo.Column("groupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("createdByUserId", TableInfo.Column("createdByUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("needsSync", TableInfo.Column("needsSync", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroceryItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroceryItems: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroceryItems: TableInfo = TableInfo("grocery_items", _columnsGroceryItems,
            _foreignKeysGroceryItems, _indicesGroceryItems)
        val _existingGroceryItems: TableInfo = read(connection, "grocery_items")
        if (!_infoGroceryItems.equals(_existingGroceryItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |grocery_items(com.example.pullit.data.model.GroceryItem).
              | Expected:
              |""".trimMargin() + _infoGroceryItems + """
              |
              | Found:
              |""".trimMargin() + _existingGroceryItems)
        }
        // cooking_logs layout; recipeId is required, but actualMinutes and actualServings are
        // nullable integers.
        val _columnsCookingLogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCookingLogs.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCookingLogs.put("userId", TableInfo.Column("userId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCookingLogs.put("recipeId", TableInfo.Column("recipeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCookingLogs.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCookingLogs.put("nextReminder", TableInfo.Column("nextReminder", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCookingLogs.put("ratingRaw", TableInfo.Column("ratingRaw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCookingLogs.put("actualMinutes", TableInfo.Column("actualMinutes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCookingLogs.put("actualServings", TableInfo.Column("actualServings", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCookingLogs.put("cookedAt", TableInfo.Column("cookedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCookingLogs.put("photoPathsJson", TableInfo.Column("photoPathsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCookingLogs.put("localPhotosJson", TableInfo.Column("localPhotosJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCookingLogs.put("needsSync", TableInfo.Column("needsSync", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCookingLogs.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCookingLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCookingLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCookingLogs: TableInfo = TableInfo("cooking_logs", _columnsCookingLogs,
            _foreignKeysCookingLogs, _indicesCookingLogs)
        val _existingCookingLogs: TableInfo = read(connection, "cooking_logs")
        if (!_infoCookingLogs.equals(_existingCookingLogs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cooking_logs(com.example.pullit.data.model.CookingLog).
              | Expected:
              |""".trimMargin() + _infoCookingLogs + """
              |
              | Found:
              |""".trimMargin() + _existingCookingLogs)
        }
        // Reached only when all five tables matched; the null message signals no error.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The shadow-table and view maps stay empty because no FTS tables or views are defined. The
   * table names passed after them must match the created tables, or changes to an omitted table
   * would not notify observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "recipes", "cookbooks",
        "meal_plan_items", "grocery_items", "cooking_logs")
  }

  /**
   * The false argument matches the absence of foreign keys in every table. Rows are deleted from
   * all five tables while the tables themselves stay.
   */
  public override fun clearAllTables() {
    super.performClear(false, "recipes", "cookbooks", "meal_plan_items", "grocery_items",
        "cooking_logs")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports, so Room can check
   * the converters supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(RecipeDao::class, RecipeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CookbookDao::class, CookbookDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MealPlanDao::class, MealPlanDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroceryDao::class, GroceryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CookingLogDao::class, CookingLogDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because no auto-migration spec classes are needed.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this database defines no automatic migration steps between schema
   * versions.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The first call constructs RecipeDao_Impl; every later call returns that same instance.
   */
  public override fun recipeDao(): RecipeDao = _recipeDao.value

  /**
   * Same single-instance behaviour as recipeDao(), through its own lazy.
   */
  public override fun cookbookDao(): CookbookDao = _cookbookDao.value

  public override fun mealPlanDao(): MealPlanDao = _mealPlanDao.value

  public override fun groceryDao(): GroceryDao = _groceryDao.value

  /**
   * Same single-instance behaviour; like the other four DAOs, it is built only on first use.
   */
  public override fun cookingLogDao(): CookingLogDao = _cookingLogDao.value
}
