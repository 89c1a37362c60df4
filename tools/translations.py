"""The text banks (src/main/resources/res/, one per language of Icon.NAMES, in its order) and the
wording of the menu and data texts of tools/make_menus.py and tools/make_data.py in the banks after
the English one: French, German, Italian, Spanish, Portuguese. A text missing here that ends in a
number (TIER 1, SPEED TRAP 2) is the wording of the text before the number, then the number.
"""
import re

BANKS = ["text.txt", "text_fr.txt", "text_de.txt", "text_it.txt", "text_es.txt", "text_pt.txt"]

WORDS = {
    # menu texts
    "LANGUAGE": ("LANGUE", "SPRACHE", "LINGUA", "IDIOMA", "IDIOMA"),
    "SELECT": ("CHOISIR", "WÄHLEN", "SCEGLI", "ELEGIR", "ESCOLHER"),
    "Enable sound?": ("Activer le son ?", "Ton einschalten?", "Attivare l'audio?", "¿Activar el sonido?",
                      "Ativar o som?"),
    "YES": ("OUI", "JA", "SÌ", "SÍ", "SIM"),
    "NO": ("NON", "NEIN", "NO", "NO", "NÃO"),
    "SOUND": ("SON", "TON", "SUONO", "SONIDO", "SOM"),
    "STREET RACING": ("STREET RACING",) * 5,
    "LOADING": ("CHARGEMENT", "LADEN", "CARICAMENTO", "CARGANDO", "CARREGANDO"),
    "CAREER": ("CARRIÈRE", "KARRIERE", "CARRIERA", "MODO CARRERA", "CARREIRA"),
    "NEW GAME": ("NOUVELLE PARTIE", "NEUES SPIEL", "NUOVA PARTITA", "NUEVA PARTIDA", "NOVO JOGO"),
    "CHALLENGES": ("DÉFIS", "AUFGABEN", "SFIDE", "DESAFÍOS", "DESAFIOS"),
    "RECORDS": ("RECORDS", "REKORDE", "RECORD", "RÉCORDS", "RECORDES"),
    "OPTIONS": ("OPTIONS", "OPTIONEN", "OPZIONI", "OPCIONES", "OPÇÕES"),
    "HELP": ("AIDE", "HILFE", "AIUTO", "AYUDA", "AJUDA"),
    "ABOUT": ("À PROPOS", "INFO", "INFO", "ACERCA DE", "SOBRE"),
    "MORE GAMES": ("PLUS DE JEUX", "MEHR SPIELE", "ALTRI GIOCHI", "MÁS JUEGOS", "MAIS JOGOS"),
    "QUIT": ("QUITTER", "BEENDEN", "ESCI", "SALIR", "SAIR"),
    "N/A": ("N/D", "N/V", "N/D", "N/D", "N/D"),
    "MAIN MENU": ("MENU PRINCIPAL", "HAUPTMENÜ", "MENU PRINCIPALE", "MENÚ PRINCIPAL", "MENU PRINCIPAL"),
    "EXIT": ("SORTIR", "ENDE", "ESCI", "SALIR", "SAIR"),
    "Start a new career? All progress will be lost.": (
        "Commencer une nouvelle carrière ? Toute la progression sera perdue.",
        "Eine neue Karriere beginnen? Der gesamte Fortschritt geht verloren.",
        "Iniziare una nuova carriera? Tutti i progressi andranno persi.",
        "¿Empezar de nuevo? Se perderá todo el progreso.",
        "Começar uma nova carreira? Todo o progresso será perdido."),
    "BACK": ("RETOUR", "ZURÜCK", "INDIETRO", "ATRÁS", "VOLTAR"),
    "QUICK RACE": ("COURSE RAPIDE", "SCHNELLES RENNEN", "GARA VELOCE", "CARRERA RÁPIDA", "CORRIDA RÁPIDA"),
    "CONTINUE": ("CONTINUER", "WEITER", "CONTINUA", "CONTINUAR", "CONTINUAR"),
    "GOODBYE": ("AU REVOIR", "TSCHÜSS", "ARRIVEDERCI", "ADIÓS", "ATÉ LOGO"),
    "RACE MAP": ("CARTE DES COURSES", "RENNKARTE", "MAPPA GARE", "MAPA DE CARRERAS", "MAPA DE CORRIDAS"),
    "WHAT NEXT?": ("ET MAINTENANT ?", "WIE WEITER?", "E ORA?", "¿Y AHORA?", "E AGORA?"),
    "OK": ("OK",) * 5,
    "POINTS": ("POINTS", "PUNKTE", "PUNTI", "PUNTOS", "PONTOS"),
    "TIERS": ("NIVEAUX", "STUFEN", "LIVELLI", "NIVELES", "NÍVEIS"),
    "GARAGE": ("GARAGE", "GARAGE", "GARAGE", "GARAJE", "GARAGEM"),
    "SPECIAL EVENTS": ("ÉPREUVES SPÉCIALES", "SONDERRENNEN", "EVENTI SPECIALI", "EVENTOS ESPECIALES",
                       "EVENTOS ESPECIAIS"),
    "TIER": ("NIVEAU", "STUFE", "LIVELLO", "NIVEL", "NÍVEL"),
    "LOCKED": ("BLOQUÉ", "GESPERRT", "BLOCCATO", "CERRADO", "FECHADO"),
    "Special events open": ("Épreuves spéciales ouvertes", "Sonderrennen offen", "Eventi speciali aperti",
                            "Eventos especiales abiertos", "Eventos especiais abertos"),
    "RACE INFO": ("INFOS COURSE", "RENNINFO", "INFO GARA", "INFO CARRERA", "INFO CORRIDA"),
    "RACE": ("COURIR", "FAHREN", "CORRI", "CORRER", "CORRER"),
    "CHANGE CAR": ("CHANGER DE VOITURE", "AUTO WECHSELN", "CAMBIA AUTO", "CAMBIAR COCHE", "TROCAR CARRO"),
    "TO BUY": ("À VENDRE", "KAUFBAR", "VENDESI", "EN VENTA", "À VENDA"),
    "<": ("<",) * 5,
    ">": (">",) * 5,
    "PRICE": ("PRIX", "PREIS", "PREZZO", "PRECIO", "PREÇO"),
    "VALUE": ("VALEUR", "WERT", "VALORE", "VALOR", "VALOR"),
    "BUY": ("ACHETER", "KAUFEN", "COMPRA", "COMPRAR", "COMPRAR"),
    "CHOOSE": ("CHOISIR", "WÄHLEN", "SCEGLI", "ELEGIR", "ESCOLHER"),
    "UPGRADES": ("AMÉLIORATIONS", "TUNING", "POTENZIAMENTI", "MEJORAS", "MELHORIAS"),
    "DETAILS": ("DÉTAILS", "DETAILS", "DETTAGLI", "DETALLES", "DETALHES"),
    "RANDOM RACE": ("COURSE AU HASARD", "ZUFALLSRENNEN", "GARA CASUALE", "CARRERA AL AZAR", "CORRIDA ALEATÓRIA"),
    "Buy this car first?": ("Acheter d'abord cette voiture ?", "Erst dieses Auto kaufen?",
                            "Comprare prima quest'auto?", "¿Comprar antes este coche?", "Comprar este carro antes?"),
    "Next level costs": ("Le niveau suivant coûte", "Die nächste Stufe kostet", "Il livello successivo costa",
                         "El siguiente nivel cuesta", "O próximo nível custa"),
    "CANCEL": ("ANNULER", "ABBRECHEN", "ANNULLA", "CANCELAR", "CANCELAR"),
    "EXTRAS": ("EXTRAS", "EXTRAS", "EXTRA", "EXTRAS", "EXTRAS"),
    "EXTRA": ("EXTRA",) * 5,
    "CLEAR EXTRAS": ("RETIRER LES EXTRAS", "EXTRAS ENTFERNEN", "TOGLI EXTRA", "QUITAR EXTRAS", "TIRAR EXTRAS"),
    "START RACE": ("LANCER LA COURSE", "RENNEN STARTEN", "INIZIA GARA", "EMPEZAR CARRERA", "INICIAR CORRIDA"),
    "PRE-RACE": ("PRÉPARATION", "VORBEREITUNG", "PREPARAZIONE", "PREPARACIÓN", "PREPARAÇÃO"),
    "GEAR TUNING": ("RÉGLAGE BOÎTE", "GETRIEBETUNING", "ASSETTO CAMBIO", "AJUSTE DE CAMBIO", "AJUSTE DE CÂMBIO"),
    "IN USE": ("ÉQUIPÉ", "AKTIV", "IN USO", "EN USO", "EM USO"),
    "NITRO BOOST": ("BOOST NITRO", "NITRO-BOOST", "BOOST NITRO", "IMPULSO NITRO", "IMPULSO NITRO"),
    "ENGINE BOOST": ("BOOST MOTEUR", "MOTOR-BOOST", "BOOST MOTORE", "IMPULSO MOTOR", "IMPULSO MOTOR"),
    "SHORT GEARS": ("RAPPORTS COURTS", "KURZE GÄNGE", "MARCE CORTE", "MARCHAS CORTAS", "MARCHAS CURTAS"),
    "TIME ATTACK": ("ATTAQUE CHRONO", "ZEITJAGD", "ATTACCO AL TEMPO", "ATAQUE CRONO", "CONTRA O TEMPO"),
    "TRAFFIC RUN": ("SLALOM TRAFIC", "VERKEHRSRENNEN", "GARA NEL TRAFFICO", "EN EL TRÁFICO", "NO TRÂNSITO"),
    "SPEED TRAP": ("RADAR", "RADARFALLE", "AUTOVELOX", "RADAR", "RADAR"),
    "WON": ("GAGNÉ", "SIEG", "VINTO", "GANADO", "GANHO"),
    "START": ("DÉMARRER", "STARTEN", "INIZIA", "EMPEZAR", "INICIAR"),
    "SPECIAL EVENT": ("ÉPREUVE SPÉCIALE", "SONDERRENNEN", "EVENTO SPECIALE", "EVENTO ESPECIAL", "EVENTO ESPECIAL"),
    "MUSIC": ("MUSIQUE", "MUSIK", "MUSICA", "MÚSICA", "MÚSICA"),
    "HINTS": ("CONSEILS", "TIPPS", "SUGGERIMENTI", "CONSEJOS", "DICAS"),
    "UNITS": ("UNITÉS", "EINHEITEN", "UNITÀ", "UNIDADES", "UNIDADES"),
    "RESET GAME": ("RÉINITIALISER", "SPIEL ZURÜCKSETZEN", "AZZERA GIOCO", "REINICIAR JUEGO", "REINICIAR JOGO"),
    "Erase all progress?": ("Effacer toute la progression ?", "Gesamten Fortschritt löschen?",
                            "Cancellare tutti i progressi?", "¿Borrar todo el progreso?", "Apagar todo o progresso?"),
    "HELP TEXT": (
        "Haut et bas parcourent les menus, la touche centrale ou la touche de fonction gauche valide, la "
        "touche de fonction droite revient en arrière. Gauche et droite font défiler les voitures, les "
        "courses et les pages. Gagnez des courses sur la carte pour gagner des points et ouvrir de nouveaux "
        "niveaux. Achetez des voitures au garage et améliorez-les. Les extras achetés avant une course valent "
        "pour cette course. En course, haut accélère, bas freine, la touche centrale lance le nitro, gauche "
        "et droite dirigent. La touche de fonction droite met le jeu en pause.",
        "Mit hoch und runter bewegst du dich durch ein Menü, die Mitteltaste oder die linke Softtaste wählt "
        "aus, die rechte Softtaste geht zurück. Mit links und rechts blätterst du durch Autos, Rennen und "
        "Seiten. Gewinne Rennen auf der Rennkarte, um Punkte zu verdienen und neue Stufen zu öffnen. Kaufe "
        "Autos in der Garage und verbessere sie mit Tuning. Vor einem Rennen gekaufte Extras gelten für "
        "dieses Rennen. Im Rennen gibst du mit hoch Gas und bremst mit runter, die Mitteltaste zündet das "
        "Nitro, mit links und rechts lenkst du. Die rechte Softtaste hält das Spiel an.",
        "Su e giù scorrono i menu, il tasto centrale o il tasto funzione sinistro seleziona, il tasto "
        "funzione destro torna indietro. Sinistra e destra scorrono auto, gare e pagine. Vinci gare sulla "
        "mappa per guadagnare punti e aprire nuovi livelli. Compra auto nel garage e migliorale. Gli extra "
        "comprati prima di una gara valgono per quella gara. In gara, su accelera, giù frena, il tasto "
        "centrale attiva il nitro, sinistra e destra sterzano. Il tasto funzione destro mette in pausa.",
        "Arriba y abajo recorren los menús, el botón central o la tecla de función izquierda selecciona y "
        "la tecla de función derecha vuelve atrás. Izquierda y derecha pasan por coches, carreras y "
        "páginas. Gana carreras en el mapa para ganar puntos y abrir nuevos niveles. Compra coches en el "
        "garaje y mejóralos. Los extras comprados antes de una carrera valen para esa carrera. En carrera, "
        "arriba acelera, abajo frena, el botón central activa el nitro e izquierda y derecha giran. La tecla "
        "de función derecha pone el juego en pausa.",
        "Cima e baixo percorrem os menus, o botão central ou a tecla de função esquerda seleciona e a tecla "
        "de função direita volta. Esquerda e direita passam por carros, corridas e páginas. Vença corridas "
        "no mapa para ganhar pontos e abrir novos níveis. Compre carros na garagem e melhore-os. Os extras "
        "comprados antes de uma corrida valem para essa corrida. Na corrida, cima acelera, baixo freia, o "
        "botão central aciona o nitro, esquerda e direita viram o carro. A tecla de função direita pausa o jogo."),
    "ABOUT TEXT": (
        "STREET RACING. Version 1.0. Un jeu de course Java ME pour téléphones MIDP 2.0.",
        "STREET RACING. Version 1.0. Ein Java-ME-Rennspiel für MIDP-2.0-Handys.",
        "STREET RACING. Versione 1.0. Un gioco di corse Java ME per telefoni MIDP 2.0.",
        "STREET RACING. Versión 1.0. Un juego de carreras Java ME para teléfonos MIDP 2.0.",
        "STREET RACING. Versão 1.0. Um jogo de corrida Java ME para celulares MIDP 2.0."),
    "PREVIOUS": ("PRÉCÉDENT", "VORHERIGE", "PRECEDENTE", "ANTERIOR", "ANTERIOR"),
    "NEXT": ("SUIVANT", "NÄCHSTE", "SUCCESSIVO", "SIGUIENTE", "PRÓXIMO"),
    "MEDAL": ("MÉDAILLE", "MEDAILLE", "MEDAGLIA", "MEDALLA", "MEDALHA"),
    "BEST": ("MEILLEUR", "BESTWERT", "MIGLIORE", "MEJOR", "MELHOR"),
    "BEST MEDAL": ("MEILLEURE MÉDAILLE", "BESTE MEDAILLE", "MEDAGLIA MIGLIORE", "MEJOR MEDALLA", "MELHOR MEDALHA"),
    "TIER DONE": ("NIVEAU TERMINÉ", "STUFE GESCHAFFT", "LIVELLO COMPLETATO", "NIVEL COMPLETADO", "NÍVEL CONCLUÍDO"),
    "PAUSE": ("PAUSE", "PAUSE", "PAUSA", "PAUSA", "PAUSA"),
    "TIME": ("TEMPS", "ZEIT", "TEMPO", "TIEMPO", "TEMPO"),
    "REWARD": ("RÉCOMPENSE", "BELOHNUNG", "PREMIO", "PREMIO", "PRÊMIO"),
    # data texts: races, tracks, upgrades (the car names are names and stay as they are)
    "DOCKSIDE DASH": ("SPRINT DES DOCKS", "HAFENSPRINT", "SPRINT AL MOLO", "SPRINT DEL MUELLE", "SPRINT DO CAIS"),
    "PIER LOOP": ("BOUCLE DE LA JETÉE", "MOLENRUNDE", "GIRO DEL PONTILE", "VUELTA AL MUELLE", "VOLTA DO PÍER"),
    "CRANE YARD DUEL": ("DUEL DES GRUES", "KRANHOF-DUELL", "DUELLO DELLE GRU", "DUELO DE LAS GRÚAS",
                        "DUELO DOS GUINDASTES"),
    "HARBOUR LIGHTS": ("LUMIÈRES DU PORT", "HAFENLICHTER", "LUCI DEL PORTO", "LUCES DEL PUERTO", "LUZES DO PORTO"),
    "MAIN STREET KNOCKOUT": ("ÉLIMINATION DE LA GRAND-RUE", "HAUPTSTRASSEN-K.O.", "ELIMINAZIONE SUL CORSO",
                             "ELIMINACIÓN EN LA CALLE MAYOR", "ELIMINAÇÃO NA RUA PRINCIPAL"),
    "WATERFRONT CLOCK": ("CHRONO DES QUAIS", "ZEITFAHREN AM KAI", "CRONO SUL LUNGOMARE", "CRONO DEL MALECÓN",
                         "CRONÔMETRO DA ORLA"),
    "AVENUE RUSH": ("RUÉE SUR L'AVENUE", "ALLEE-JAGD", "CORSA SUL VIALE", "PRISA EN LA AVENIDA",
                    "PRESSA NA AVENIDA"),
    "RAINY HEIGHTS": ("HAUTEURS PLUVIEUSES", "REGENHÖHEN", "ALTURE PIOVOSE", "ALTURAS LLUVIOSAS",
                      "ALTURAS CHUVOSAS"),
    "MIDNIGHT CLIMB": ("MONTÉE DE MINUIT", "AUFSTIEG UM MITTERNACHT", "SALITA DI MEZZANOTTE",
                       "SUBIDA DE MEDIANOCHE", "SUBIDA DA MEIA-NOITE"),
    "FOUNDRY DUEL": ("DUEL DE LA FONDERIE", "GIESSEREI-DUELL", "DUELLO IN FONDERIA", "DUELO EN LA FUNDICIÓN",
                     "DUELO NA FUNDIÇÃO"),
    "SMOKESTACK KNOCKOUT": ("ÉLIMINATION DES CHEMINÉES", "SCHLOT-K.O.", "ELIMINAZIONE TRA LE CIMINIERE",
                            "ELIMINACIÓN DE LAS CHIMENEAS", "ELIMINAÇÃO DAS CHAMINÉS"),
    "SEAWALL NIGHTS": ("NUITS SUR LA DIGUE", "DEICHNÄCHTE", "NOTTI SULLA DIGA", "NOCHES EN EL DIQUE",
                       "NOITES NO QUEBRA-MAR"),
    "WET TUNNEL CLOCK": ("CHRONO DU TUNNEL MOUILLÉ", "ZEITFAHREN IM NASSTUNNEL", "CRONO NEL TUNNEL BAGNATO",
                         "CRONO DEL TÚNEL MOJADO", "CRONÔMETRO DO TÚNEL"),
    "REFINERY RUN": ("COURSE DE LA RAFFINERIE", "RAFFINERIE-LAUF", "CORSA IN RAFFINERIA", "RUTA DE LA REFINERÍA",
                     "CORRIDA DA REFINARIA"),
    "PLAZA ATTACK": ("ASSAUT SUR LA PLACE", "PLATZ-ATTACKE", "ATTACCO IN PIAZZA", "ATAQUE EN LA PLAZA",
                     "ATAQUE NA PRAÇA"),
    "SUMMIT KNOCKOUT": ("ÉLIMINATION AU SOMMET", "GIPFEL-K.O.", "ELIMINAZIONE IN VETTA", "ELIMINACIÓN EN LA CIMA",
                        "ELIMINAÇÃO NO TOPO"),
    "STEEL CIRCUIT": ("CIRCUIT D'ACIER", "STAHLRUNDKURS", "CIRCUITO D'ACCIAIO", "CIRCUITO DE ACERO",
                      "CIRCUITO DE AÇO"),
    "RIDGE DUEL": ("DUEL SUR LA CRÊTE", "GRATDUELL", "DUELLO SUL CRINALE", "DUELO EN LA CRESTA", "DUELO NA CRISTA"),
    "LAST FERRY": ("DERNIER FERRY", "LETZTE FÄHRE", "ULTIMO TRAGHETTO", "ÚLTIMO FERRY", "ÚLTIMA BALSA"),
    "CITY CROWN": ("COURONNE DE LA VILLE", "STADTKRONE", "CORONA DELLA CITTÀ", "CORONA DE LA CIUDAD",
                   "COROA DA CIDADE"),
    "HARBOUR DISTRICT": ("QUARTIER DU PORT", "HAFENVIERTEL", "QUARTIERE DEL PORTO", "BARRIO DEL PUERTO",
                         "BAIRRO DO PORTO"),
    "DOWNTOWN": ("CENTRE-VILLE", "INNENSTADT", "CENTRO CITTÀ", "CENTRO", "CENTRO"),
    "HILLSIDE": ("COLLINES", "HÜGELLAND", "COLLINA", "LADERA", "ENCOSTA"),
    "INDUSTRIAL ZONE": ("ZONE INDUSTRIELLE", "INDUSTRIEGEBIET", "ZONA INDUSTRIALE", "ZONA INDUSTRIAL",
                        "ZONA INDUSTRIAL"),
    "ENGINE TUNE": ("RÉGLAGE MOTEUR", "MOTORTUNING", "TUNING MOTORE", "AJUSTE MOTOR", "AJUSTE DO MOTOR"),
    "GEARBOX": ("BOÎTE DE VITESSES", "GETRIEBE", "CAMBIO", "CAJA DE CAMBIOS", "CÂMBIO"),
    "TURBO": ("TURBO",) * 5,
    "TYRES": ("PNEUS", "REIFEN", "PNEUMATICI", "NEUMÁTICOS", "PNEUS"),
    "Higher speed in every gear.": ("Plus de vitesse sur chaque rapport.", "Mehr Tempo in jedem Gang.",
                                    "Più velocità in ogni marcia.", "Más velocidad en cada marcha.",
                                    "Mais velocidade em cada marcha."),
    "Shorter gears for quicker pulls.": ("Rapports plus courts pour des reprises plus vives.",
                                         "Kürzere Gänge für kräftigeren Durchzug.",
                                         "Marce più corte per riprese più rapide.",
                                         "Marchas más cortas para acelerar antes.",
                                         "Marchas mais curtas para retomadas mais rápidas."),
    "More top speed and acceleration.": ("Plus de vitesse de pointe et d'accélération.",
                                         "Mehr Höchstgeschwindigkeit und Beschleunigung.",
                                         "Più velocità massima e accelerazione.",
                                         "Más velocidad punta y aceleración.",
                                         "Mais velocidade máxima e aceleração."),
    "More grip and a stronger boost.": ("Plus d'adhérence et un boost plus fort.",
                                        "Mehr Grip und ein stärkerer Boost.",
                                        "Più aderenza e una spinta più forte.",
                                        "Más agarre y un impulso más fuerte.",
                                        "Mais aderência e um impulso mais forte."),
}


def translate(text, bank):
    """text as the bank with index bank of BANKS words it."""
    if bank == 0:
        return text
    head, _, number = text.rpartition(" ")
    if text not in WORDS and number.isdigit():
        return WORDS[head][bank - 1] + " " + number
    if bank == 1:  # French keeps "?", "!" and ":" on the line of the word before them
        return re.sub(" ([?!:])", "\u00a0\\1", WORDS[text][0])
    return WORDS[text][bank - 1]
