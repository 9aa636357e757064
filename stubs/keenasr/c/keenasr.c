/*
 * Stand-in for the speech engine's native library (see README): KASRDecodingGraph's two native
 * methods. The stand-in graph in a graph folder is words.txt (each distinct word once, lower case,
 * "word id" a line), HCLG.fst (the sentences, one a line, lower case, after the trigger phrase's
 * "#trigger " line when there is one) and, written last, CREATED.
 */
#include <ctype.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* The text in lower case, its words separated by single spaces. The caller frees it. */
static char *normalize(const char *text) {
    char *out = malloc(strlen(text) + 1);
    size_t n = 0;
    for (const char *c = text; *c; c++) {
        if (isspace((unsigned char) *c)) {
            if (n > 0 && out[n - 1] != ' ') out[n++] = ' ';
        } else {
            out[n++] = (char) tolower((unsigned char) *c);
        }
    }
    if (n > 0 && out[n - 1] == ' ') n--;
    out[n] = '\0';
    return out;
}

/* Adds the words of a normalized line that are not yet in the list. */
static void add_words(char ***words, int *count, const char *line) {
    char *copy = strdup(line);
    for (char *word = strtok(copy, " "); word; word = strtok(NULL, " ")) {
        int known = 0;
        for (int i = 0; i < *count && !known; i++) known = strcmp((*words)[i], word) == 0;
        if (!known) {
            *words = realloc(*words, (*count + 1) * sizeof(char *));
            (*words)[(*count)++] = strdup(word);
        }
    }
    free(copy);
}

static int write_file(const char *dir, const char *name, char **lines, int count, int numbered) {
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", dir, name);
    FILE *file = fopen(path, "w");
    if (!file) return 0;
    for (int i = 0; i < count; i++) {
        if (numbered) fprintf(file, "%s %d\n", lines[i], i + 1);
        else fprintf(file, "%s\n", lines[i]);
    }
    return fclose(file) == 0;
}

static jboolean create_graph(JNIEnv *env, jstring jgraph, jobjectArray jsentences, jstring jtrigger, jstring jbundle) {
    const char *bundle = (*env)->GetStringUTFChars(env, jbundle, NULL);
    struct stat st;
    int bundle_exists = stat(bundle, &st) == 0 && S_ISDIR(st.st_mode);
    (*env)->ReleaseStringUTFChars(env, jbundle, bundle);
    if (!bundle_exists) return JNI_FALSE;

    jsize total = (*env)->GetArrayLength(env, jsentences);
    char **lines = calloc(total + 1, sizeof(char *));
    char **words = NULL;
    int line_count = 0, word_count = 0;
    if (jtrigger) {
        const char *trigger = (*env)->GetStringUTFChars(env, jtrigger, NULL);
        char *normalized = normalize(trigger);
        (*env)->ReleaseStringUTFChars(env, jtrigger, trigger);
        lines[line_count] = malloc(strlen(normalized) + sizeof "#trigger ");
        sprintf(lines[line_count++], "#trigger %s", normalized);
        add_words(&words, &word_count, normalized);
        free(normalized);
    }
    int sentence_words = 0;
    for (jsize i = 0; i < total; i++) {
        jstring jsentence = (*env)->GetObjectArrayElement(env, jsentences, i);
        if (!jsentence) continue;
        const char *sentence = (*env)->GetStringUTFChars(env, jsentence, NULL);
        char *normalized = normalize(sentence);
        (*env)->ReleaseStringUTFChars(env, jsentence, sentence);
        (*env)->DeleteLocalRef(env, jsentence);
        if (*normalized) {
            sentence_words = 1;
            add_words(&words, &word_count, normalized);
            lines[line_count++] = normalized;
        } else {
            free(normalized);
        }
    }

    jboolean created = JNI_FALSE;
    if (sentence_words) {
        const char *graph = (*env)->GetStringUTFChars(env, jgraph, NULL);
        mkdir(graph, 0755);
        char *marker[] = {"created by the speech-engine stand-in"};
        created = write_file(graph, "words.txt", words, word_count, 1)
                && write_file(graph, "HCLG.fst", lines, line_count, 0)
                && write_file(graph, "CREATED", marker, 1, 0);
        (*env)->ReleaseStringUTFChars(env, jgraph, graph);
    }
    for (int i = 0; i < line_count; i++) free(lines[i]);
    for (int i = 0; i < word_count; i++) free(words[i]);
    free(lines);
    free(words);
    return created;
}

JNIEXPORT jboolean JNICALL Java_com_zenvovio_keenasr_KASRDecodingGraph_jniCreateDecodingGraph(
        JNIEnv *env, jclass cls, jstring graph, jobjectArray sentences, jstring bundle) {
    return create_graph(env, graph, sentences, NULL, bundle);
}

JNIEXPORT jboolean JNICALL Java_com_zenvovio_keenasr_KASRDecodingGraph_jniCreateDecodingGraphWithTriggerPhrase(
        JNIEnv *env, jclass cls, jstring graph, jobjectArray sentences, jstring trigger, jstring bundle) {
    return create_graph(env, graph, sentences, trigger, bundle);
}
