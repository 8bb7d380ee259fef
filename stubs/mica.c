/*
 * Stand-in for the native MICA library and its card reader, which these machines lack.
 * It is not the real library: it exports the five functions that MICAInterface calls and plays a
 * reader from plain files, so that the Java code can run.
 *
 * The reader folder is named by the environment variable MICA_LECTEURS (the current folder when it
 * is unset), read at each call:
 *  - "version": the library's version, its first 8 bytes;
 *  - one file per reader resource (the NomLAD values of galss.ini), "PCSC" for a NULL resource;
 *    no file, no card. Its lines are key=value: type, nature, serie, fabricant, cle, etat.
 * A signature is each data byte XOR the bytes of the card's "cle" in turn.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    unsigned short type_carte;
    unsigned char nature_carte;
    unsigned char atr_carte[33];
    unsigned short lg_atr_carte;
    unsigned char numero_de_serie[21];
    unsigned short numeroFabriquant;
    unsigned char CleMere[256];
} InfosCarte;

typedef struct {
    int type;
    char nature;
    char serie[22];
    int fabricant;
    char cle[257];
    int etat;
} Carte;

static int session_ouverte = 0;

static FILE *ouvrir(const char *nom) {
    const char *dossier = getenv("MICA_LECTEURS");
    char chemin[4096];
    snprintf(chemin, sizeof chemin, "%s/%s", dossier != NULL ? dossier : ".", nom);
    return fopen(chemin, "r");
}

/* Reads the card in the reader; returns 0 when there is none. */
static int lire_carte(const char *ressource, Carte *carte) {
    char ligne[512];
    FILE *f = ouvrir(ressource != NULL ? ressource : "PCSC");
    if (f == NULL) {
        return 0;
    }
    memset(carte, 0, sizeof *carte);
    while (fgets(ligne, sizeof ligne, f) != NULL) {
        char *valeur = strchr(ligne, '=');
        if (valeur == NULL) {
            continue;
        }
        *valeur++ = '\0';
        valeur[strcspn(valeur, "\r\n")] = '\0';
        if (strcmp(ligne, "type") == 0) {
            carte->type = atoi(valeur);
        } else if (strcmp(ligne, "nature") == 0) {
            carte->nature = valeur[0];
        } else if (strcmp(ligne, "serie") == 0) {
            strncpy(carte->serie, valeur, 21);
        } else if (strcmp(ligne, "fabricant") == 0) {
            carte->fabricant = atoi(valeur);
        } else if (strcmp(ligne, "cle") == 0) {
            strncpy(carte->cle, valeur, 256);
        } else if (strcmp(ligne, "etat") == 0) {
            carte->etat = atoi(valeur);
        }
    }
    fclose(f);
    return 1;
}

short MICA_Init(void *callback) {
    (void) callback;
    if (session_ouverte) {
        return -24562;
    }
    session_ouverte = 1;
    return 0;
}

short MICA_Terminer(void) {
    if (!session_ouverte) {
        return 1;
    }
    session_ouverte = 0;
    return 0;
}

short MICA_LireVersion(unsigned char *version) {
    FILE *f = ouvrir("version");
    if (f == NULL) {
        return 1;
    }
    memset(version, 0, 8);
    fread(version, 1, 8, f);
    fclose(f);
    return 0;
}

short MICA_ControlePresenceCarteVitale(const char *ressource, unsigned char *numserie, unsigned char *etatcarte) {
    Carte carte;
    if (!lire_carte(ressource, &carte)) {
        *etatcarte = 3;
        return 0;
    }
    memcpy(numserie, carte.serie, 21);
    *etatcarte = (unsigned char) carte.etat;
    return 0;
}

/*
 * One native function for both of MICAInterface's forms: with a version beginning "04" the 5th and
 * 6th arguments are the result's length and buffer and the 7th the InfosCarte; before, the 5th is
 * the InfosCarte and the signature replaces the data in place.
 */
short MICA_SignatureVitale(const char *ressource, int typeSignature, int lgdonnee, unsigned char *donnee,
                           void *argument5, unsigned char *resultat, InfosCarte *argument7) {
    unsigned char version[8];
    Carte carte;
    InfosCarte *infos;
    int iso, i, lgcle;
    (void) typeSignature;
    if (!lire_carte(ressource, &carte)) {
        return 1;
    }
    iso = MICA_LireVersion(version) == 0 && version[0] == '0' && version[1] == '4';
    infos = iso ? argument7 : (InfosCarte *) argument5;
    memset(infos, 0, sizeof *infos);
    infos->type_carte = (unsigned short) carte.type;
    infos->nature_carte = (unsigned char) carte.nature;
    memcpy(infos->numero_de_serie, carte.serie, 21);
    infos->numeroFabriquant = (unsigned short) carte.fabricant;
    memcpy(infos->CleMere, carte.cle, 256);
    if (lgdonnee > 0) {
        unsigned char *signature = iso ? resultat : donnee;
        lgcle = (int) strlen(carte.cle);
        for (i = 0; i < lgdonnee; i++) {
            signature[i] = donnee[i] ^ (lgcle > 0 ? (unsigned char) carte.cle[i % lgcle] : 0);
        }
        if (iso) {
            *(int *) argument5 = lgdonnee;
        }
    }
    return 0;
}
