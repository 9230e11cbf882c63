/*
 * Holds one shared composable-lambda instance per field. Each instance is built once by
 * composableLambdaInstance around a block singleton's INSTANCE and kept for the life of the
 * process. Fields come in two shapes: plain content, invoked as (Composer, changed Int), and row
 * content, invoked with a RowScope receiver first. Nothing here renders or holds mutable state.
 * Call sites read a field and pass it on as a content parameter, so they see the same reference on
 * every recomposition. All fields are initialized together, in declaration order, the first time
 * any one of them is read.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Extracted composable content so Compose never re-allocates it. */
object `ComposableSingletons$ScreensKt` {
    /**
     * Reading this or any other field triggers the object's one-time JVM class initialization.
     * That runs every initializer below, top to bottom, before the value is returned. If any block
     * singleton throws while its class loads, the first reader gets ExceptionInInitializerError.
     * Every later read of any field then gets NoClassDefFoundError, so one failing block makes all
     * of this shared content unavailable.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1941161244, false, `ComposableSingletons$ScreensKt$1`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Field numbers and block suffixes do not line up: lambda_1 takes $1, but this field takes
     * $33. Find the body that runs here by the class suffix, never by the field number. Changing a
     * suffix on one line would point the field at different content and still compile, because
     * every field of a given shape has the same declared type.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(224463591, false, `ComposableSingletons$ScreensKt$33`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * This is the first row-shaped field. It is invoked as (scope, composer, changed), with the
     * RowScope first, so the block can use Row-only modifiers such as weight and align on its
     * children. Passing it where a plain Function2 content slot is expected does not type-check,
     * which keeps row content out of non-row slots at compile time.
     */
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-227934533, false, `ComposableSingletons$ScreensKt$44`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The first integer argument is the key the runtime uses for this lambda's restart group
     * whenever it is invoked. The key ties the content to its place in the composition. If an edit
     * changes it, the runtime treats the content as a different group from the one already
     * composed.
     */
    internal val lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-451718956, false, `ComposableSingletons$ScreensKt$55`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * The false second argument leaves this instance untracked: it does not record the scopes that
     * invoke it, so no recomposition is triggered through it. That fits a block that is set once
     * here and never replaced, since no later change to the body has to reach callers that are
     * already composed.
     */
    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-486660075, false, `ComposableSingletons$ScreensKt$66`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Because this is a val in an object, every read returns the same reference. A call site that
     * passes it as a content parameter therefore hands the runtime an argument equal to the
     * previous one. That equality is what lets a skippable caller be skipped instead of
     * recomposed.
     */
    internal val lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1287330692, false, `ComposableSingletons$ScreensKt$77`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * The as cast is unchecked in its type arguments, which the JVM erases. At run time it checks
     * only that the result is a Function3 (or a Function2 on the plain fields). A mismatch between
     * the declared parameter types and what the block expects would therefore not fail here, only
     * once the lambda is invoked.
     */
    internal val lambda_7: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(341289966, false, `ComposableSingletons$ScreensKt$88`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-731276543, false, `ComposableSingletons$ScreensKt$99`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The internal modifier makes these fields readable anywhere in the module but not from other
     * modules. Every reader is therefore code built in the same module as this object.
     */
    internal val lambda_9: Function2<Composer, Int, Unit> =
        composableLambdaInstance(433406363, false, `ComposableSingletons$ScreensKt$110`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * lambda_2 through lambda_9 take $33, $44 and so on up to $110, rising by 11 each time. This
     * field then drops back to $2, so the low suffixes are not grouped with the low field numbers.
     */
    internal val lambda_10: Function2<Composer, Int, Unit> =
        composableLambdaInstance(233462320, false, `ComposableSingletons$ScreensKt$2`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * This field takes $13 and the next takes $24, again 11 apart. From lambda_13 on, the suffixes
     * count up by one from $26, stepping over any suffix an earlier field already holds.
     */
    internal val lambda_11: Function2<Composer, Int, Unit> =
        composableLambdaInstance(543681866, false, `ComposableSingletons$ScreensKt$13`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_12: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-945076849, false, `ComposableSingletons$ScreensKt$24`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_13: Function2<Composer, Int, Unit> =
        composableLambdaInstance(218687800, false, `ComposableSingletons$ScreensKt$26`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_14: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1695304286, false, `ComposableSingletons$ScreensKt$27`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_15: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1277481209, false, `ComposableSingletons$ScreensKt$28`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_16: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1548042974, false, `ComposableSingletons$ScreensKt$29`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_17: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1187347028, false, `ComposableSingletons$ScreensKt$30`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_18: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-290408570, false, `ComposableSingletons$ScreensKt$31`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_19: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-702552868, false, `ComposableSingletons$ScreensKt$32`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Here the run steps over $33, which lambda_2 already holds: lambda_19 takes $32 and this
     * field takes $34. From this field to lambda_90, every tenth field shifts by one suffix the
     * same way, passing a suffix claimed by one of lambda_3 to lambda_9.
     */
    internal val lambda_20: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1259369211, false, `ComposableSingletons$ScreensKt$34`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_21: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1025209206, false, `ComposableSingletons$ScreensKt$35`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_22: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-5088517, false, `ComposableSingletons$ScreensKt$36`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_23: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1160227100, false, `ComposableSingletons$ScreensKt$37`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_24: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1201182461, false, `ComposableSingletons$ScreensKt$38`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_25: Function2<Composer, Int, Unit> =
        composableLambdaInstance(553000751, false, `ComposableSingletons$ScreensKt$39`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_26: Function2<Composer, Int, Unit> =
        composableLambdaInstance(250572400, false, `ComposableSingletons$ScreensKt$40`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_27: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1613705497, false, `ComposableSingletons$ScreensKt$41`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_28: Function2<Composer, Int, Unit> =
        composableLambdaInstance(313235666, false, `ComposableSingletons$ScreensKt$42`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_29: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1387005116, false, `ComposableSingletons$ScreensKt$43`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Worked case of that skip: lambda_29 takes $43, and $44 belongs to lambda_3, so this field
     * takes $45. The run then climbs by one to $54 at lambda_39.
     */
    internal val lambda_30: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-924673693, false, `ComposableSingletons$ScreensKt$45`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_31: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(909029850, false, `ComposableSingletons$ScreensKt$46`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_32: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(151704451, false, `ComposableSingletons$ScreensKt$47`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_33: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2071293769, false, `ComposableSingletons$ScreensKt$48`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_34: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1582654042, false, `ComposableSingletons$ScreensKt$49`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_35: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1265405912, false, `ComposableSingletons$ScreensKt$50`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_36: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1239960152, false, `ComposableSingletons$ScreensKt$51`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_37: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1089884359, false, `ComposableSingletons$ScreensKt$52`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_38: Function2<Composer, Int, Unit> =
        composableLambdaInstance(499047577, false, `ComposableSingletons$ScreensKt$53`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_39: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-67844787, false, `ComposableSingletons$ScreensKt$54`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * lambda_39 ends on $54. $55 is lambda_4's, so this field continues at $56.
     */
    internal val lambda_40: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1008532814, false, `ComposableSingletons$ScreensKt$56`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_41: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1101249893, false, `ComposableSingletons$ScreensKt$57`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_42: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-932712480, false, `ComposableSingletons$ScreensKt$58`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_43: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1197287041, false, `ComposableSingletons$ScreensKt$59`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_44: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(391903092, false, `ComposableSingletons$ScreensKt$60`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_45: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-137637397, false, `ComposableSingletons$ScreensKt$61`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_46: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1560806447, false, `ComposableSingletons$ScreensKt$62`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_47: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-379018409, false, `ComposableSingletons$ScreensKt$63`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_48: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1066607299, false, `ComposableSingletons$ScreensKt$64`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_49: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1013116912, false, `ComposableSingletons$ScreensKt$65`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * The RowScope this field receives on invocation is supplied by whichever layout calls it. The
     * object keeps no scope of its own, so the same instance can serve any number of rows at once.
     */
    internal val lambda_50: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1421610967, false, `ComposableSingletons$ScreensKt$67`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_51: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-759157696, false, `ComposableSingletons$ScreensKt$68`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_52: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1218595340, false, `ComposableSingletons$ScreensKt$69`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_53: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1958914622, false, `ComposableSingletons$ScreensKt$70`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_54: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1080821444, false, `ComposableSingletons$ScreensKt$71`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_55: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1424868922, false, `ComposableSingletons$ScreensKt$72`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_56: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-983587895, false, `ComposableSingletons$ScreensKt$73`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_57: Function2<Composer, Int, Unit> =
        composableLambdaInstance(897499726, false, `ComposableSingletons$ScreensKt$74`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_58: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1970548001, false, `ComposableSingletons$ScreensKt$75`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_59: Function2<Composer, Int, Unit> =
        composableLambdaInstance(359887830, false, `ComposableSingletons$ScreensKt$76`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * JVM class initialization runs once. If two threads read fields at the same moment, one
     * builds every instance and the other waits until it is done. Only the initializing thread
     * itself could observe an unassigned field, for example if a block's own class initializer
     * read back into this object.
     */
    internal val lambda_60: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(673771257, false, `ComposableSingletons$ScreensKt$78`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_61: Function2<Composer, Int, Unit> =
        composableLambdaInstance(212740321, false, `ComposableSingletons$ScreensKt$79`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_62: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-178911365, false, `ComposableSingletons$ScreensKt$80`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_63: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-69932231, false, `ComposableSingletons$ScreensKt$81`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_64: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-368241692, false, `ComposableSingletons$ScreensKt$82`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_65: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1076053826, false, `ComposableSingletons$ScreensKt$83`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_66: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1937708711, false, `ComposableSingletons$ScreensKt$84`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_67: Function2<Composer, Int, Unit> =
        composableLambdaInstance(610027233, false, `ComposableSingletons$ScreensKt$85`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_68: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1334395432, false, `ComposableSingletons$ScreensKt$86`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_69: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-21792950, false, `ComposableSingletons$ScreensKt$87`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * This is a plain-shaped field: it is invoked as (composer, changed) with no receiver. It can
     * fill any content slot typed as a composable that takes no parameters.
     */
    internal val lambda_70: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1356496631, false, `ComposableSingletons$ScreensKt$89`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_71: Function2<Composer, Int, Unit> =
        composableLambdaInstance(344080287, false, `ComposableSingletons$ScreensKt$90`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_72: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1490855753, false, `ComposableSingletons$ScreensKt$91`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_73: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1977709349, false, `ComposableSingletons$ScreensKt$92`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_74: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2086411588, false, `ComposableSingletons$ScreensKt$93`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_75: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1358011036, false, `ComposableSingletons$ScreensKt$94`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_76: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2017996916, false, `ComposableSingletons$ScreensKt$95`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_77: Function2<Composer, Int, Unit> =
        composableLambdaInstance(520860139, false, `ComposableSingletons$ScreensKt$96`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_78: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-284227170, false, `ComposableSingletons$ScreensKt$97`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_79: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1363239456, false, `ComposableSingletons$ScreensKt$98`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The suffixes reach three digits here. $99 went to lambda_8, so this field takes $100, and
     * the run continues to $109 at lambda_89.
     */
    internal val lambda_80: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-526861145, false, `ComposableSingletons$ScreensKt$100`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_81: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1418250570, false, `ComposableSingletons$ScreensKt$101`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_82: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-980230469, false, `ComposableSingletons$ScreensKt$102`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_83: Function2<Composer, Int, Unit> =
        composableLambdaInstance(651150028, false, `ComposableSingletons$ScreensKt$103`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_84: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-963578965, false, `ComposableSingletons$ScreensKt$104`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_85: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1617424738, false, `ComposableSingletons$ScreensKt$105`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_86: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(886079405, false, `ComposableSingletons$ScreensKt$106`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_87: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1612719701, false, `ComposableSingletons$ScreensKt$107`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_88: Function2<Composer, Int, Unit> =
        composableLambdaInstance(991971139, false, `ComposableSingletons$ScreensKt$108`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_89: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1324794432, false, `ComposableSingletons$ScreensKt$109`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_89 ends at $109, and $110 is lambda_9's, so this field takes $111. The run then
     * climbs by one to $120 at lambda_99.
     */
    internal val lambda_90: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1747570239, false, `ComposableSingletons$ScreensKt$111`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_91: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-3525945, false, `ComposableSingletons$ScreensKt$112`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_92: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(791161460, false, `ComposableSingletons$ScreensKt$113`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_93: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1926335603, false, `ComposableSingletons$ScreensKt$114`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_94: Function2<Composer, Int, Unit> =
        composableLambdaInstance(190616431, false, `ComposableSingletons$ScreensKt$115`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_95: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(772008456, false, `ComposableSingletons$ScreensKt$116`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_96: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1240984063, false, `ComposableSingletons$ScreensKt$117`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_97: Function2<Composer, Int, Unit> =
        composableLambdaInstance(595681621, false, `ComposableSingletons$ScreensKt$118`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_98: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-365757519, false, `ComposableSingletons$ScreensKt$119`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_99: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(89554779, false, `ComposableSingletons$ScreensKt$120`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * After $120 the suffixes wrap back to the low numbers still free. This field takes $3, and
     * lambda_101 through lambda_108 continue from $4 to $11.
     */
    internal val lambda_100: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(677795106, false, `ComposableSingletons$ScreensKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_101: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1291927925, false, `ComposableSingletons$ScreensKt$4`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_102: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(720080717, false, `ComposableSingletons$ScreensKt$5`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_103: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(782067676, false, `ComposableSingletons$ScreensKt$6`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_104: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1696149345, false, `ComposableSingletons$ScreensKt$7`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_105: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1111961651, false, `ComposableSingletons$ScreensKt$8`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_106: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-831096618, false, `ComposableSingletons$ScreensKt$9`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_107: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1061766285, false, `ComposableSingletons$ScreensKt$10`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_108: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1094361138, false, `ComposableSingletons$ScreensKt$11`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * This field takes $12. lambda_110 then skips $13, which lambda_11 holds, takes $14, and the
     * run counts up to $23 at lambda_119.
     */
    internal val lambda_109: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2090923216, false, `ComposableSingletons$ScreensKt$12`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_110: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1305835623, false, `ComposableSingletons$ScreensKt$14`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_111: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(421117103, false, `ComposableSingletons$ScreensKt$15`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_112: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(818901233, false, `ComposableSingletons$ScreensKt$16`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_113: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1958041529, false, `ComposableSingletons$ScreensKt$17`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_114: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-365243130, false, `ComposableSingletons$ScreensKt$18`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_115: Function2<Composer, Int, Unit> =
        composableLambdaInstance(258050932, false, `ComposableSingletons$ScreensKt$19`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_116: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1937242269, false, `ComposableSingletons$ScreensKt$20`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_117: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1834199387, false, `ComposableSingletons$ScreensKt$21`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_118: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1366758100, false, `ComposableSingletons$ScreensKt$22`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_119: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1641235498, false, `ComposableSingletons$ScreensKt$23`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * In the last field, $24 belongs to lambda_12, so this field takes $25, the only suffix still
     * unused. Checked across all 120 fields, each suffix from $1 to $120 appears exactly once, so
     * no two fields wrap the same block singleton.
     */
    internal val lambda_120: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2090773800, false, `ComposableSingletons$ScreensKt$25`.INSTANCE) as Function2<Composer, Int, Unit>
}
