/*
 * Holds text values computed during class initialization by passing fixed long arrays to
 * StringPacker.decode, grouped into three nested holder classes. The JVM initializes each holder
 * on first access to one of its fields and decodes all of that holder's entries at once. The other
 * holders stay uninitialized until used. Because the values come from a method call, they are not
 * compile-time constants, so each read goes to the holder at run time instead of being copied into
 * the calling class.
 */
package com.bralavo.internal.pack.gallery;

public final class StringConstants {

    /**
     * Reading any entry here first decodes all thirteen entries of this holder, from arrays of
     * four to seven longs each.
     */
    public static final class StringPool {
        /**
         * If decode throws for any entry, initialization of this holder fails with
         * ExceptionInInitializerError, and every later access throws NoClassDefFoundError.
         */
        public static final String entry1 = StringPacker.decode(new long[]{8511281233628926797L, 3267206814462494287L, 6789077415280514348L, -4517869651405754507L, 8463582517754330687L, -2754433995672025175L});
        public static final String entry2 = StringPacker.decode(new long[]{3711320726006800585L, -3202764185877912041L, 5981873144666891483L, -8231049822510304678L, -6364259312902264665L, -5320463316738772201L});
        public static final String entry3 = StringPacker.decode(new long[]{521345106835588759L, -9094583592230921353L, 985168810084475096L, -1464506884680669363L, -8700824161682043177L, -1028564814951328781L});
        public static final String entry4 = StringPacker.decode(new long[]{-773215051779786242L, -505433681304745421L, -295952318972145872L, 1517502088220202329L, -6348362930076517576L, -4285699323506597873L});
        public static final String entry5 = StringPacker.decode(new long[]{-6880868585317524103L, -8215592446665300132L, -2990458342163505041L, -4073581200724837327L, -339620395633050768L, -2141031587238481705L});
        public static final String entry6 = StringPacker.decode(new long[]{-8907544948012890476L, -8450679854462172998L, 7536746952501942609L, -4536908147499006502L, 5560029172909533194L, 562287241114504008L});
        public static final String entry7 = StringPacker.decode(new long[]{1687562623970205252L, -3201874107479235461L, 1236132416458037705L, -5647353658666682611L, 5014941156046935800L});
        public static final String entry8 = StringPacker.decode(new long[]{3249209731484592495L, -6575468647664162755L, -9058173564729165056L, 1735365232778165523L, -7637095842846019620L});
        public static final String entry9 = StringPacker.decode(new long[]{7801262336763558534L, 4743599165199695806L, 4830787147961091381L, 960399352973875333L, 2785509089078714207L, 5061018724702518148L, 6738330351455174944L});
        public static final String entry10 = StringPacker.decode(new long[]{5509110272886916086L, 8324370752563226394L, 6865684447502534034L, -7413165133925435776L, 2170316272570386150L});
        public static final String entry11 = StringPacker.decode(new long[]{2335527239730972561L, 4805740901367384024L, -7300746043070744353L, -8207700850610647677L});
        public static final String entry12 = StringPacker.decode(new long[]{5235885658984499389L, 4874019298120350574L, -3218848983069236757L, -8301660012236822467L, 7408483434108903005L, 7283259661455890302L});
        public static final String entry13 = StringPacker.decode(new long[]{-5127360622180707038L, 5160594131211559699L, 1197396402017696706L, -879082364943793827L, 7254876686372720053L, -3150407183985625919L});
    }

    /**
     * Eight entries, each decoded from two longs, all computed together on first access to this
     * holder.
     */
    public static final class StringPoolSmall {
        public static final String entry1 = StringPacker.decode(new long[]{4637563852074501361L, -3837172621483016856L});
        public static final String entry2 = StringPacker.decode(new long[]{-9014196102628815752L, -325414043888023034L});
        public static final String entry3 = StringPacker.decode(new long[]{4681781202045280322L, -2743473139136394718L});
        public static final String entry4 = StringPacker.decode(new long[]{2170473390995703951L, 3101810493980463649L});
        public static final String entry5 = StringPacker.decode(new long[]{-5515901722014755067L, -9059728205951179439L});
        public static final String entry6 = StringPacker.decode(new long[]{1312352319053063078L, 788591165049488687L});
        public static final String entry7 = StringPacker.decode(new long[]{-9213634248720467910L, -818984740527457976L});
        public static final String entry8 = StringPacker.decode(new long[]{7892592821868107352L, -1620091309800604626L});
    }

    /**
     * Ninety-eight entries, decoded from two to five longs each, all computed together on first
     * access to any of them; the same initialization-failure rule applies as for the other
     * holders.
     */
    public static final class StringPoolExtended {
        public static final String        entry1 = StringPacker.decode(new long[]{-7695554478659127159L, -658607055038806209L, 3495130159756597509L});
        public static final String        entry2 = StringPacker.decode(new long[]{-1699362544570791601L, 5739694019097078778L});
        public static final String        entry3 = StringPacker.decode(new long[]{-3463441967282534766L, -1369321589069898376L, -4900341438823447383L, 2123143085195669646L});
        public static final String        entry4 = StringPacker.decode(new long[]{2025641905901898318L, 5864956528070197486L, 6551946432914007534L});
        public static final String        entry5 = StringPacker.decode(new long[]{3418152272663672811L, 8151406298816719770L, 5892243504996493393L});
        public static final String        entry6 = StringPacker.decode(new long[]{1632009768086932602L, 2515533581746245005L, 3468044965316114270L});
        public static final String        entry7 = StringPacker.decode(new long[]{-3983938999227071311L, -5430834362359854759L});
        public static final String        entry8 = StringPacker.decode(new long[]{-5867914204721990457L, -5595763413498523516L, 4522212863194879213L, 7133730247985720901L});
        public static final String        entry9 = StringPacker.decode(new long[]{8739188235473895387L, -1149684202409096363L, -8428306982603313437L});
        public static final String       entry10 = StringPacker.decode(new long[]{-4263951708701742513L, 7591030522694138593L, 494989577797441782L});
        public static final String       entry11 = StringPacker.decode(new long[]{663074802948253097L, -2813253144096354890L});
        public static final String       entry12 = StringPacker.decode(new long[]{3708140991211321753L, 7299696744748225785L, 1059202166652232719L});
        public static final String       entry13 = StringPacker.decode(new long[]{5452031025990961248L, -6245193562824918798L, -2182720688594697513L});
        public static final String       entry14 = StringPacker.decode(new long[]{-7650257954135397295L, -889560915775418915L, -1902845533485977535L});
        public static final String       entry15 = StringPacker.decode(new long[]{3224336910010931916L, 8441674606059411641L, -3640891059661344200L});
        public static final String       entry16 = StringPacker.decode(new long[]{2415219193403067831L, -6640677600322020376L, 1682354763194055768L});
        public static final String       entry17 = StringPacker.decode(new long[]{-3345864122923521862L, 7074758306787205771L, -5075950851443864876L});
        public static final String       entry18 = StringPacker.decode(new long[]{-549007158115906200L, 7570137262660679710L, 3811549676193498560L});
        public static final String       entry19 = StringPacker.decode(new long[]{6754571398153383061L, 6197928742983135704L});
        public static final String       entry20 = StringPacker.decode(new long[]{-230353659091557080L, -4490656176133846847L, 675387288866299639L});
        public static final String       entry21 = StringPacker.decode(new long[]{3764365256701689540L, 469509014604610758L, -422130029517332562L});
        public static final String       entry22 = StringPacker.decode(new long[]{-709310738812817211L, -9073360410421691808L, -2118340477963118620L});
        public static final String       entry23 = StringPacker.decode(new long[]{2157264749237117398L, -5998926028262039788L, 1484102310421596260L});
        public static final String       entry24 = StringPacker.decode(new long[]{4797228096194515775L, 3050000073888428465L, 1745396221418461784L});
        public static final String       entry25 = StringPacker.decode(new long[]{-28062586089264383L, -5392108111060222572L, 2233224895433075381L});
        public static final String       entry26 = StringPacker.decode(new long[]{5697392311421556861L, 5047216617888293319L, -8512118907844769958L});
        public static final String       entry27 = StringPacker.decode(new long[]{2625549233566517617L, 7987330171408918658L, 4955349613909219062L});
        public static final String       entry28 = StringPacker.decode(new long[]{7231228742442159302L, -4699028817813182495L, 5608953304650727951L, -3879623856732782149L});
        public static final String       entry29 = StringPacker.decode(new long[]{1570396981289120956L, 5957866164285646542L, -5575365918434772787L, -6567815173893146641L});
        public static final String       entry30 = StringPacker.decode(new long[]{-6693148683159532191L, -6496990377980808106L, 924126105801890858L});
        public static final String       entry31 = StringPacker.decode(new long[]{-4305925176629110413L, 3167028064065249866L, -9015744760619690457L, 1034412208764095806L});
        public static final String       entry32 = StringPacker.decode(new long[]{6718307619915258185L, 7534850582768781657L, 1263047910400612102L, -6946026495856174637L});
        public static final String       entry33 = StringPacker.decode(new long[]{547464792280499686L, 3657276479884307476L, 3130638030761801111L});
        public static final String       entry34 = StringPacker.decode(new long[]{6070338711404101004L, 1792251562911084756L, 4974052863109349276L});
        public static final String       entry35 = StringPacker.decode(new long[]{3397738578416525382L, 7722667000504311887L, -7615456362655963507L, -6201129084319739079L});
        public static final String       entry36 = StringPacker.decode(new long[]{-2578256900092474038L, 45299197743734111L});
        public static final String       entry37 = StringPacker.decode(new long[]{2644365783942925497L, -4634698572380789332L});
        public static final String       entry38 = StringPacker.decode(new long[]{-8463837225318462576L, 7984152356235157299L, -2308806476947270074L, -4111762722351384523L});
        public static final String       entry39 = StringPacker.decode(new long[]{1444696328029124685L, 6797743724761214837L, 6144143347676106125L, 5258795581851814965L});
        public static final String       entry40 = StringPacker.decode(new long[]{-8856089608246212202L, -1924191442053228034L, -8003777856315914309L});
        public static final String       entry41 = StringPacker.decode(new long[]{7885198797049991503L, -4129290882776318597L, -4795532180736579735L});
        public static final String       entry42 = StringPacker.decode(new long[]{1042311979947565605L, -7012155312840912649L, 874610273401701549L});
        public static final String       entry43 = StringPacker.decode(new long[]{-8533707899224420743L, -4339126965233096482L, 11678476097021773L});
        public static final String       entry44 = StringPacker.decode(new long[]{-4753424053348436457L, 2339356393413938876L, 1234156288658035271L});
        public static final String       entry45 = StringPacker.decode(new long[]{-9000619510570243948L, -5264326899500725482L, -1780162119602548521L});
        public static final String       entry46 = StringPacker.decode(new long[]{-1749227389882505248L, 9056796729095874066L});
        public static final String       entry47 = StringPacker.decode(new long[]{-1630072281604342348L, 5015319596205921186L, 9061297009374168725L});
        public static final String       entry48 = StringPacker.decode(new long[]{6328011929447309063L, 2274248663610159740L, 6076420770574972049L});
        public static final String       entry49 = StringPacker.decode(new long[]{-8682442352350444405L, -5302710185921722489L, 7599730607129532113L});
        public static final String       entry50 = StringPacker.decode(new long[]{4298131734046275747L, -7343427768290401213L, 8570620881108956414L});
        public static final String       entry51 = StringPacker.decode(new long[]{-5586968461050971467L, 1270557896143082136L, -3450166688705976209L, 5363561718650308831L});
        public static final String       entry52 = StringPacker.decode(new long[]{7773974692817934388L, 4777122907121840791L, -8649080686457974045L});
        public static final String       entry53 = StringPacker.decode(new long[]{-5594895553445965637L, -8031721905737525034L, 4831583390665292081L});
        public static final String       entry54 = StringPacker.decode(new long[]{5813000048151562672L, 2797102278773820322L, 1991466139182127434L, -7219568534441225379L});
        public static final String       entry55 = StringPacker.decode(new long[]{-4631367152376994694L, 2454301440079147123L, 2991471983880986806L});
        public static final String       entry56 = StringPacker.decode(new long[]{8015823402260700343L, 1019043761196346718L, 9140896076313156663L});
        public static final String       entry57 = StringPacker.decode(new long[]{-4937944238576785484L, 4415574824260962132L, 3279089889874740500L});
        public static final String       entry58 = StringPacker.decode(new long[]{5617523776411427193L, -3477077498421791703L, 8319340029893687732L, 234305225389775351L});
        public static final String       entry59 = StringPacker.decode(new long[]{-477806063577466717L, 6537825361991678602L, 895085270200896689L});
        public static final String       entry60 = StringPacker.decode(new long[]{-7388056203486444043L, 6456661183778422678L, 4391105969446999560L});
        public static final String       entry61 = StringPacker.decode(new long[]{-3009441532950082154L, 6377491323788770829L, 2601558074898044801L, -1012605696086261876L});
        public static final String       entry62 = StringPacker.decode(new long[]{-7362552019073415456L, -6677138965327831306L, 8812679979035662937L});
        public static final String       entry63 = StringPacker.decode(new long[]{-6978942977638520994L, -2460224824326771359L, 5168569490893319384L});
        public static final String       entry64 = StringPacker.decode(new long[]{2310853964661684728L, -4128897062299511590L, 5751810999286786996L});
        public static final String       entry65 = StringPacker.decode(new long[]{2316864490068711609L, 8024319652579009698L, 4560688745867868187L, 2345417658135670056L});
        public static final String       entry66 = StringPacker.decode(new long[]{-8363167451560886623L, 3408848303371991252L, 2622284582021288648L});
        public static final String       entry67 = StringPacker.decode(new long[]{-1177671233091381329L, -2251647172923369582L, -1924783479033031093L});
        public static final String       entry68 = StringPacker.decode(new long[]{-4769128886564441442L, 7523996566502278513L, 560037220812194092L});
        public static final String       entry69 = StringPacker.decode(new long[]{-3364909677895197426L, -592018828712319548L, 1645813843777606819L});
        public static final String       entry70 = StringPacker.decode(new long[]{-6470097170189266534L, 4367087548482650775L, 435724864788805769L, 1168022526037935905L});
        public static final String       entry71 = StringPacker.decode(new long[]{6992641570276869057L, -5624978687647980452L, 9073450383872743913L});
        public static final String       entry72 = StringPacker.decode(new long[]{2468932584818362732L, -5197408288690605096L, -4426448247819944432L});
        public static final String       entry73 = StringPacker.decode(new long[]{-8227339775253950568L, -9020994791189233054L, 3571809199361521212L});
        public static final String       entry74 = StringPacker.decode(new long[]{-5788904854127165876L, 43755457595955551L, -7746876900552481686L});
        public static final String       entry75 = StringPacker.decode(new long[]{5213918528034047793L, 8997761807574461699L, -3623417274085717360L});
        public static final String       entry76 = StringPacker.decode(new long[]{-5007056260900080505L, 6180732053551172980L, -239680140828184925L});
        public static final String       entry77 = StringPacker.decode(new long[]{6918904569682035279L, -8455560147416766786L, -2937911797836324344L});
        public static final String       entry78 = StringPacker.decode(new long[]{-2744353751387475220L, -2707640758440287309L, 947309436095956525L});
        public static final String       entry79 = StringPacker.decode(new long[]{3342000820232997686L, -2891696029945771584L, 5960629838661643227L});
        public static final String       entry80 = StringPacker.decode(new long[]{7719960528619807799L, -160283101394214756L, -8260213988649697374L});
        public static final String       entry81 = StringPacker.decode(new long[]{-4450597836197609086L, 2616035907025437841L, -106446318662171564L, 4005685962028383227L});
        public static final String       entry82 = StringPacker.decode(new long[]{-8453066187603964531L, 1467708399574106872L, 2413210490968545221L});
        public static final String       entry83 = StringPacker.decode(new long[]{1970912102593633594L, 9157571270331311794L, -4012919844680177511L});
        public static final String       entry84 = StringPacker.decode(new long[]{-5254946745628976714L, 5761042638872788431L, -438813108667559653L, -6090367014078112050L, 6548926542597045091L});
        public static final String       entry85 = StringPacker.decode(new long[]{-1483179273553660799L, -5637155956897213042L, 1186069608731106283L, 3889468790127697785L, -8485384814389250850L});
        public static final String       entry86 = StringPacker.decode(new long[]{-7378788325135546158L, 4702075724581745085L, -4067757277714250656L, 4400369429552756469L});
        public static final String       entry87 = StringPacker.decode(new long[]{9219214051506667468L, 5926660796179288136L, -2192336583561723055L, 1643622433040939333L, 2896277816420355382L});
        public static final String       entry88 = StringPacker.decode(new long[]{7307370980011038165L, 446205383603294686L, -5584037281562391833L});
        public static final String       entry89 = StringPacker.decode(new long[]{-8414868184574533645L, -5938894495735685081L, -8328108753728936705L});
        public static final String       entry90 = StringPacker.decode(new long[]{6188431609449148717L, -7640363500609003195L, 8266880095266070836L});
        public static final String       entry91 = StringPacker.decode(new long[]{-6323410442392453997L, 2681663039327379195L, 4077131736940091752L, 1552773482140387094L});
        public static final String       entry92 = StringPacker.decode(new long[]{2378925749860790868L, -1764048557756636688L, 2860831709557033947L, -4977713400399505990L});
        public static final String       entry93 = StringPacker.decode(new long[]{7893545118816956231L, -3868576549449895282L, -2576400239513172309L, 5535101889895462976L, 3409604194452132170L});
        public static final String       entry94 = StringPacker.decode(new long[]{9195109448536309683L, 1104257684616342270L, 9201655746906116396L});
        public static final String       entry95 = StringPacker.decode(new long[]{5181443154405945736L, 1029853456673473605L, 1267797475974008979L});
        public static final String       entry96 = StringPacker.decode(new long[]{8705184506641089250L, 1751723402083955350L});
        public static final String       entry97 = StringPacker.decode(new long[]{-6103319758321309144L, -7813861678968427197L, -8282742386044640702L});
        public static final String       entry98 = StringPacker.decode(new long[]{-4435821562453585106L, -4786684545449755081L, 3424701803755400546L});
    }
}
